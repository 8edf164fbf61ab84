/*
 * Exchanges an authorization code for an access token at a token endpoint configured from a
 * classpath properties file. getAccessToken builds the form parameters from the code, the current
 * request and the configured client credentials. It posts them through CloudDeveloperHttpService,
 * and parseAccessToken pulls the token out of the response. The config is read again on every
 * call, because each call creates a new Builder.
 */
package kd.bos.login.cloudcommunity;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.handler.impl.auth.CloudDeveloperAuthHandler;

class CloudDeveloperTokenFetch {

    private static Log logger = LogFactory.getLog(CloudDeveloperAuthHandler.class);
    
    private static final String DEFAULT_CONFIG_FILE = "cloud_developer.properties";
    
    public static String getAccessToken(String code, HttpServletRequest request) throws Exception {
    	Builder builder = new Builder();
        
    	Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        // The redirect URI is rebuilt from the current request's URL and query string, since the
        // OAuth 2.0 code grant requires it to match the URI used in the authorization request.
        params.put("redirect_uri", request.getRequestURL().toString()+"?"+request.getQueryString());
        params.put("client_id", builder.clientId);
        params.put("client_secret", builder.clientSecret);
        
        String tokenUrl = builder.tokenUrl;
        
        logger.info(String.format("CloudDeveloperTokenFetch-Message: getAccessToken client_id is %s, redirect_uri is %s",
                builder.clientId, params.get("redirect_uri")));
        
        String responseBody = CloudDeveloperHttpService.sendPostRequest(tokenUrl, params);
                
        logger.info("CloudDeveloperTokenFetch-Message: getAccessToken response received");
        
        return parseAccessToken(responseBody);
    }

    /**
     * Expects a body shaped like {"data":{"access_token":...}}; a missing data node or a missing
     * access_token key throws RuntimeException, so doLogin's blank check only catches a token that
     * is present but empty or null.
     */
    private static String parseAccessToken(String jsonString) {
    	JSONObject jsonObject = JSONObject.parseObject(jsonString);
    	
        if (!jsonObject.containsKey("data")) {
        	throw new RuntimeException("Data node is missing");
        }

        JSONObject dataObject = jsonObject.getJSONObject("data");
        
    	if (!dataObject.containsKey("access_token")) {
        	throw new RuntimeException("Access token is missing");
        }

        return dataObject.getString("access_token");
    }
    
    
    /**
     * The constructor reads token_url, client_id and client_secret straight from the properties
     * file, leaving null any key the file lacks; an IOException while reading becomes a
     * RuntimeException naming the file.
     */
    private static class Builder {
        private String configFile = DEFAULT_CONFIG_FILE;
        private String tokenUrl;
        private String clientId;
        private String clientSecret;
        
        public Builder() {
        	loadProperties();
        }

        private void loadProperties() {
            Properties props = new Properties();
            try (InputStream in = CloudDeveloperTokenFetch.class.getClassLoader().getResourceAsStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Failed to load config file: " + configFile, e);
            }

            this.tokenUrl = props.getProperty("token_url");
            this.clientId = props.getProperty("client_id");
            this.clientSecret = props.getProperty("client_secret");
        }
    }
}
