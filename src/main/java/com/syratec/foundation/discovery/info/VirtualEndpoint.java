package com.syratec.foundation.discovery.info;

/**
 * Represents a virtual endpoint of a clustered service.
 */
public class VirtualEndpoint {
    private String serviceKey;
    private String serviceName;
    private String farm;
    private String virtualHost;
    private String virtualIp;
    private int port;
    private String baseUrl;
    /**
     * Construction time in epoch milliseconds; no method changes it afterwards.
     */
    private long ts = System.currentTimeMillis();
    private long id;

    /**
     * No-arg construction stays private; instances come only from the full constructor.
     */
    private VirtualEndpoint() { }

    /**
     * NOTE: This implementation does not currently care about "virtualHost" being an IP address vs a hostname.
     * @param serviceKey It is key of service in {SIS, SGS, SNS, SRS, LEC, TSM, SES}
     */
    public VirtualEndpoint(long id, String serviceKey, String serviceName, String farm, String virtualHost, String virtualIp, int port) {
        this();
        this.serviceKey = serviceKey;
        this.serviceName = serviceName;
        this.farm = farm;
        this.virtualHost = virtualHost;
        this.virtualIp = virtualIp;
        this.port = port;
        baseUrl = getProtocolPrefix(port) + virtualHost + ":" + port;
        this.id = id;
    }

    public long getId() { return this.id; }
    public String getServiceKey() { return serviceKey; }
    public String getServiceName() {
        return serviceName;
    }
    public String getFarm() { return farm; }
    public String getVirtualHost() {
        return virtualHost;
    }
    public String getVirtualIp() {
        return virtualIp;
    }
    public int getPort() {
        return port;
    }
    public String getBaseUrl() {
        return baseUrl;
    }
    public long getTS() { return ts; }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("serviceKey=").append(serviceKey).append(", ");
        builder.append("serviceName=").append(serviceName).append(", ");
        builder.append("virtualHost=").append(virtualHost).append(", ");
        builder.append("virtualIp=").append(virtualIp).append(", ");
        builder.append("port=").append(port).append(", ");
        builder.append("baseUrl=").append(baseUrl).append(", ");
        builder.append("farm=").append(farm);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Picks the URL scheme from the port: https for 8443/443, amqp for 5673, http otherwise.
     */
    private static String getProtocolPrefix(int port) {
        if(port == 8443 || port == 443) {
            return "https://";
        } else if(port == 5673) {
            return "amqp://";
        } else {
            return "http://";
        }
    }
}
