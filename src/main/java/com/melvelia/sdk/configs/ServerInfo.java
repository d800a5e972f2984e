package com.melvelia.sdk.configs;

/**
 * Addresses of the correction service's open API and OSS servers.
 */
public class ServerInfo {
    private final String openApiHost;
    private final int openApiPort;
    private final String ossHost;
    private final int ossPort;

    /**
     * No checks: null hosts or out-of-range ports are stored as given.
     */
    public ServerInfo(String openApiHost, int openApiPort, String ossHost, int ossPort) {
        this.openApiHost = openApiHost;
        this.openApiPort = openApiPort;
        this.ossHost = ossHost;
        this.ossPort = ossPort;
    }

    public String getOpenApiHost() {
        return openApiHost;
    }

    public int getOpenApiPort() {
        return openApiPort;
    }

    public String getOssHost() {
        return ossHost;
    }

    public int getOssPort() {
        return ossPort;
    }
}
