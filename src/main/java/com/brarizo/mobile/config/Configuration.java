package com.brarizo.mobile.config;

/**
 * SDK配置信息
 *
 */
public class Configuration {

    /**
     * Eager singleton. All settings are plain fields with no synchronization, written during SDK
     * setup and read by other classes.
     */
    private static Configuration instance = new Configuration();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return instance;
    }

    // 用户配置的Debug模式默认关闭。true开启，false关闭
    private boolean mDebugMode = false;

    // 用户配置的捕获异常默认开启，true 开启，false 关闭
    private boolean mIsCatch = true;

    // 用户配置的session过期时间，默认30秒
    private long mSessionInterval = 30 * 1000;

    // 用户配置的action信息上传策略，默认为1
    private int mReportPolicy = 1;

    // 用户配置的action信息上传间隔，默认30秒
    private long mReportInterval = 30 * 1000;

    // 用户配置的action信息上传条数，默认20条
    private int mReportNum = 20;

    // 用户配置的最大缓存数，默认5000
    private int mCacheLimit = 5000;

    // 数据是否压缩，默认1 ，0：不压缩，1：压缩
    private int mEnc = 1;

    // 请求类型，默认1
    private int mRequestType = 1;

    // App Key
    private String appkey = null;

    // 渠道
    private String channel = null;

    // 服务器
    private String defHost = "m.api.analytics.example";
    /**
     * The def* paths are used only while host equals defHost. See getMultiURL and getConfigURL.
     */
    private String defConfigURL = "/2.0/onlineconfig";
    private String defMultiURL = "/2.0/multi";
    private String defRecURL = "/rec";
    /**
     * host starts equal to defHost, so the default paths apply until setHost changes it.
     */
    private String host = "m.api.analytics.example";
    private String port = "";
    /**
     * These custom paths take effect only once host differs from defHost.
     */
    private String configURL = "/probes/2.0/config/UserAction";
    private String multiURL = "/probes/2.0/multiInput/UserAction";

    /**
     * null here means use the default: getRecHost falls back to defHost, getRecURL to defRecURL,
     * and getRecFileName to filename. recPort has no fallback and stays null until set.
     */
    private String recHost = null;// 数据接收的地址
    private String recPort = null;// 数据接收的端口
    private String recURL = null;// 数据接收的地址
    private String recCerFilename = null;// 证书文件的名称

    // 搜索试探器服务器
    private String searchHost = "psearch.api.analytics.example";
    private String searchURL = "/2.0/Search.do?";

    private String filename = null;// 证书文件的名称
    private boolean isDefPolicy = false;// 是否使用默认的策略

    /**
     * Both limits start at -1 until their setters are called.
     */
    private int mArpLimit = -1; // ARP列表缓存数量限制条数
    private int mInstalledAPPsLimit = -1; // 已安装应用列表缓存数量限制条数

    private int serverType = 1;//使用哪种探针


    /**
     * Mars相关
     */
    private String marsHost;
    /**
     * Used by MarsConfig as the host part of the config URL, so it holds a host, not a full URL.
     */
    private String marsConfig;

    /**
     * 设置是否开启Debug模式
     *
     * @param debugMode true 开启，false 关闭
     */
    public void setDebugMode(boolean debugMode) {
        this.mDebugMode = debugMode;
    }

    /**
     * 判断是否处于调试模式
     *
     * @return 开启（true） ;关闭（false）;
     */
    public boolean getDebugMode() {
        return mDebugMode;
    }

    /**
     * 设置是否捕获异常
     *
     * @param catchException true 开启，false 关闭
     */
    public void setCatchUncaughtExceptions(boolean catchException) {
        this.mIsCatch = catchException;
    }

    /**
     * 判断是否捕获异常
     *
     * @return 开启（true） ;关闭（false）;
     */
    public boolean getCatchUncaughtExceptions() {
        return mIsCatch;
    }

    /**
     * 设置Session过期时间，默认为30秒
     *
     * @param sessionTimeoutMillis Session过期时间,单位毫秒
     */
    public void setSessionTimeoutMillis(long sessionTimeoutMillis) {
        this.mSessionInterval = sessionTimeoutMillis;
    }

    /**
     * 获取设置的Session过期时间
     *
     * @return Session过期时间（单位毫秒）
     */
    public long getSessionTimeoutMillis() {
        return mSessionInterval;
    }

    /**
     * 设置是否数据压缩，0：不压缩，1：压缩
     *
     * @param enc 0：不压缩，1：压缩
     */
    public void setEnc(int enc) {
        this.mEnc = enc;
    }

    /**
     * 获取设置的是否数据压缩
     *
     * @return 1：压缩（默认），0：不压缩 。
     */
    public int getEnc() {
        return mEnc;
    }

    /**
     * 设置请求的类型
     *
     * @param requestType 请求类型
     */
    public void setRequestType(int requestType) {
        this.mRequestType = requestType;
    }

    /**
     * 获取设置的请求类型
     *
     * @return 请求类型
     */
    public int getRequestType() {
        return mRequestType;
    }

    /**
     * 设置上传策略，默认值为1。
     *
     * @param reportPolicy 上传策略
     */
    public void setReportPolicy(int reportPolicy) {
        this.mReportPolicy = reportPolicy;
    }

    /**
     * 获取设置的上传策略
     *
     * @return 上传策略，默认为1
     */
    public int getReportPolicy() {
        return mReportPolicy;
    }

    /**
     * 设置每隔多少时间批量传送一次，单位为毫秒
     *
     * @param interval 周期性上传间隔时间，单位毫秒，默认为30000毫秒
     */
    public void setReportInterval(long interval) {
        this.mReportInterval = interval;
    }

    /**
     * 获取设置的上传间隔时间
     *
     * @return 周期性上传间隔时间，单位毫秒，默认为30000毫秒
     */
    public long getReportInterval() {
        return mReportInterval;
    }

    /**
     * 设置最大发送条件，若action缓存数满足该条件，则触发发送请求
     *
     * @param sendMaxNum 若action缓存数满足该条件，则触发发送请求，默认为20
     */
    public void setReportNum(int sendMaxNum) {
        this.mReportNum = sendMaxNum;
    }

    /**
     * 获取设置的每次发送Action的数量
     *
     * @return 默认为20
     */
    public int getReportNum() {
        return mReportNum;
    }

    /**
     * 设置保存的cache的最大数量
     *
     * @param cacheLimit 保存的cache的最大数量，默认为5000
     */
    public void setCacheLimit(int cacheLimit) {
        this.mCacheLimit = cacheLimit;
    }

    /**
     * 获取设置Action缓存最大数量的值
     *
     * @return 保存的cache的最大数量（默认5000）
     */
    public int getCacheLimit() {
        return mCacheLimit;
    }

    /**
     * 设置App Key
     *
     * @param appkey
     */
    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    /**
     * 获取设置的appkey
     *
     * @return App Key
     */
    public String getAppkey() {
        return appkey;
    }

    /**
     * 设置发布App的渠道
     *
     * @param channel 发布App的渠道
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * 获取发布App的渠道
     *
     * @return 发布App的渠道
     */
    public String getChannel() {
        return channel;
    }

    /**
     * 设置Multi请求的URL
     *
     * @param multiURL 请求URL
     */
    public void setMultiURL(String multiURL) {
        this.multiURL = multiURL;
    }

    /**
     * 获取Multi请求的URL
     *
     * @return 请求URL
     */
    public String getMultiURL() {
        // While host equals defHost this returns defMultiURL and ignores setMultiURL. setHost must
        // change the host for a custom path to be used.
        return defHost.equals(host) ? defMultiURL : multiURL;
    }

    /**
     * 设置获取配置文件请求的URL
     *
     * @param configURL 请求URL
     */
    public void setConfigURL(String configURL) {
        this.configURL = configURL;
    }

    /**
     * 获取获取配置文件请求的URL
     *
     * @return 请求URL
     */
    public String getConfigURL() {
        // Same rule as getMultiURL: the custom configURL is returned only when host differs from
        // defHost.
        return defHost.equals(host) ? defConfigURL : configURL;
    }

    /**
     * 设置服务器的地址
     *
     * @param host 服务器的地址
     */
    public void setHost(String host) {
        // Changing host also switches getMultiURL and getConfigURL between the default and the
        // custom paths.
        this.host = host;
    }

    /**
     * 获取服务器的地址
     *
     * @return 服务器的地址
     */
    public String getHost() {
        return host;
    }

    /**
     * 设置使用的证书文件的名称
     *
     * @param filename 证书文件的名称
     */
    public void setFileName(String filename) {
        this.filename = filename;
    }

    /**
     * 获取使用的证书文件的名称
     *
     * @return 证书文件的名称
     */
    public String getFileName() {
        return filename;
    }

    /**
     * 设置是否使用默认的上传策略
     *
     * @param isDefPolicy 设置是否使用默认的上传策略
     */
    public void setUseDefPolicy(boolean isDefPolicy) {
        this.isDefPolicy = isDefPolicy;
    }

    /**
     * 获取使用是否使用默认上传策略
     *
     * @return 使用是否使用默认上传策略
     */
    public boolean getUseDefPolicy() {
        return isDefPolicy;
    }

    /**
     * 获取设置ARP列表缓存数量限制值
     *
     * @return ARP列表缓存数量限制值
     */
    public int getArpLimit() {
        return mArpLimit;
    }

    /**
     * 设置ARP列表缓存数量限制条数
     *
     * @param arpLimit ARP缓存最大存储数量
     */
    public void setArpLimit(int arpLimit) {
        this.mArpLimit = arpLimit;
    }

    /**
     * 设置已安装应用列表缓存数量限制条数
     *
     * @param installedAPPsLimit 缓存数量
     */
    public void setInstalledAPPsLimit(int installedAPPsLimit) {
        this.mInstalledAPPsLimit = installedAPPsLimit;
    }

    /**
     * 获取已安装应用列表最大缓存数量的值
     *
     * @return 已安装应用列表最大缓存数量的值
     */
    public int getInstalledAPPsLimit() {
        return mInstalledAPPsLimit;
    }

    /**
     * 设置服务器地址
     *
     * @param searchHost 服务器地址
     */
    public void setSearchHost(String searchHost) {
        this.searchHost = searchHost;
    }

    /**
     * 获取设置的服务器地址
     *
     * @return 服务器地址
     */
    public String getSearchHost() {
        return searchHost;
    }

    /**
     * 设置配置服务的URL
     *
     * @param searchURL URL
     */
    public void setSearchURL(String searchURL) {
        this.searchURL = searchURL;
    }

    /**
     * 获取配置服务的URL
     *
     * @return URL
     */
    public String getSearchURL() {
        return searchURL;
    }

    /**
     * 设置Rec服务器地址
     *
     * @param recHost Rec服务器地址
     */
    public void setRecHost(String recHost) {
        this.recHost = recHost;
    }

    /**
     * 获取设置的Rec服务器地址
     *
     * @return 返回服务器地址
     */
    public String getRecHost() {
        // Falls back to defHost, not to host, so setHost does not move the Rec server.
        return recHost == null ? defHost : recHost;
    }

    /**
     * 设置推荐请求服务的URL
     *
     * @param recURL URL
     */
    public void setRecURL(String recURL) {
        this.recURL = recURL;
    }

    /**
     * 获取推荐请求服务的URL
     *
     * @return URL
     */
    public String getRecURL() {
        // Falls back to defRecURL regardless of host.
        return recURL == null ? defRecURL : recURL;
    }

    /**
     * 设置Rec服务器端口号
     *
     * @param recPort Rec服务器端口号
     */
    public void setRecPort(String recPort) {
        this.recPort = recPort;
    }

    /**
     * 获取设置的Rec服务器端口号
     *
     * @return 返回服务器端口号
     */
    public String getRecPort() {
        // May return null, because recPort has no default.
        return recPort;
    }

    /**
     * 设置推荐服务所使用的证书的名称
     *
     * @param recCerFilename 推荐服务所使用的证书的名称
     */
    public void setRecFileName(String recCerFilename) {
        this.recCerFilename = recCerFilename;
    }

    /**
     * 获取推荐服务所使用的证书的名称，未设置时使用filename
     *
     * @return 推荐服务所使用的证书的名称
     */
    public String getRecFileName() {
        // With no Rec certificate set, this shares the main certificate file name, which may
        // itself be null.
        return recCerFilename == null ? filename : recCerFilename;
    }
    
    /**
     * 获取设置的Mars服务器地址
     *
     * @return Mars服务器地址
     */
    public String getMarsHost() {
        return marsHost;
    }
    
    /**
     * 设置Mars服务器地址
     *
     * @param marsHost Mars服务器地址
     */
    public void setMarsHost(String marsHost) {
    	this.marsHost = marsHost;
    }
    
    /**
     * 获取设置的Mars服务配置地址
     *
     * @return Mars服务配置地址
     */
    public String getMarsConfig() {
        return marsConfig;
    }
    
    /**
     * 设置Mars服务配置地址
     *
     * @param marsConfig Mars服务配置地址
     */
    public void setMarsConfig(String marsConfig) {
    	this.marsConfig = marsConfig;
    }
    
    /**
     * 获取使用哪种探针
     *
     * @return 探针类型
     */
	public int getServerType() {
		return serverType;
	}

	/**
	 * 设置使用哪种探针
	 *
	 * @param serverType 探针类型
	 */
	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
	
	/**
     * 设置服务器的地址的端口号
     *
     * @param port 服务器的端口号
     */
    public void setPort(String port) {
        this.port = port;
    }
    
    /**
     * 获取服务器的地址的端口号
     *
     * @return 服务器的地址的端口号
     */
    public String getPort(){
    	// Empty by default, not null.
    	return port;
    }

}
