/*
 * Sends Message objects to a gateway server as XML over HTTP or HTTPS and turns the reply back
 * into a Message. connect runs loadConfig to turn a property map into protocol, host, port,
 * credentials, timeout, cleanup flag and proxy settings, then builds a pooled Apache HttpClient, a
 * request config and a basic-auth context that every later call shares. process needs a prior
 * connect: it adds account details to the message, serializes it with XMLSerializer, POSTs it and
 * maps HTTP status, empty bodies, server error messages and I/O failures onto distinct exceptions.
 * disconnect shuts the pool down, so connect must run again before process.
 */
package com.g1.dcg.gateway.transport.http;

import com.g1.dcg.client.ConfigurationException;
import com.g1.dcg.client.ConnectionException;
import com.g1.dcg.client.TimeoutException;
import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.Serializer;
import com.g1.dcg.gateway.protocol.serializer.XMLSerializer;
import com.g1.dcg.gateway.transport.GatewayConnection;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpGatewayConnection implements GatewayConnection {

  /**
   * Used both as the XMLSerializer version and as the connection-version header value, so requests
   * and replies use the 2.0 format, which includes child tables.
   */
  private static final String VERSION = "2.0";

  /**
   * Milliseconds; used as the socket read timeout when the timeout property is absent or blank.
   */
  private static final int DEFAULT_TIMEOUT = 10000;

  /**
   * Version header to send with HTTP Connection
   */
  public static final String VERSION_HEADER = "x-g1-connection-version";

  /**
   * Default Server Host Name if nothing is set
   */
  private static final String DEFAULT_SERVER_HOST = "localhost";
  private String serverHost = DEFAULT_SERVER_HOST;
  private String accountID;
  private String password;
  private long timeoutMS = DEFAULT_TIMEOUT;
  private Serializer serializer;

  private String serverURL;
  private String serverHostURL;

  private String proxyHost;
  /**
   * Kept as text; connect parses it with Integer.valueOf, so a non-numeric port fails there rather
   * than in loadConfig.
   */
  private String proxyPort;
  private String proxyUser;
  private String proxyPassword;
  /**
   * Set by loadConfig from each configuration it loads.
   */
  private boolean useProxyServer = false;

  /**
   * Suffix for JVM properties such as https.proxySet.
   */
  private static final String PROXY_SET = "proxySet";

  private HttpHost httpHost;
  private PoolingHttpClientConnectionManager httpClientConnectionManager;
  private CloseableHttpClient httpClient;
  private RequestConfig requestConfig;
  private HttpClientContext localContext;

  /**
   * Passed to XMLSerializer so record field values have characters outside the XML character
   * ranges removed before writing.
   */
  private boolean inputCleanup;

  @Override
  public void connect(Map connectProperty) throws MessageProcessingException {
    // With a null map loadConfig changes nothing, so values from an earlier connect or the field
    // defaults stay in use.
    loadConfig(connectProperty);

    serializer = new XMLSerializer(VERSION, inputCleanup);

    // create http requestConfiguration and client
    httpHost = HttpHost.create(serverHostURL);

    // A repeated connect shuts down the previous pool here instead of leaving it open.
    disconnect();
    httpClientConnectionManager = new PoolingHttpClientConnectionManager();

    httpClientConnectionManager.setConnectionConfig(httpHost,
        ConnectionConfig.DEFAULT);
    // A read that blocks longer than timeoutMS raises a SocketTimeoutException, an
    // InterruptedIOException, which process reports as TimeoutException.
    SocketConfig socketConfig = SocketConfig.custom()
        .setSoTimeout((int) timeoutMS).build();
    httpClientConnectionManager.setDefaultSocketConfig(socketConfig);

    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // These credentials are scoped to the gateway host only.
    credentialsProvider.setCredentials(new AuthScope(httpHost),
        new UsernamePasswordCredentials(accountID, password));

    // Zero retries and no resending of sent requests, so each process call posts the message at
    // most once.
    HttpRequestRetryHandler requestRetryHandler = new DefaultHttpRequestRetryHandler(
        0, false);
    httpClient = HttpClients.custom()
        .setConnectionManager(httpClientConnectionManager)
        .setDefaultCredentialsProvider(credentialsProvider)
        .setRetryHandler(requestRetryHandler).build();

    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
    // Proxy settings apply only when loadConfig found both host and port; proxy credentials are
    // added only if a user is given, with the password defaulting to an empty string.
    if (useProxyServer) {
      HttpHost proxyHttpHost = new HttpHost(proxyHost,
          Integer.valueOf(proxyPort));
      requestConfigBuilder.setProxy(proxyHttpHost);
      if (proxyUser != null) {
        credentialsProvider.setCredentials(new AuthScope(proxyHttpHost),
            new UsernamePasswordCredentials(proxyUser, proxyPassword));
      }
    }

    requestConfig = requestConfigBuilder.build();

    // Create AuthCache instance
    AuthCache authCache = new BasicAuthCache();
    // Generate BASIC scheme object and add it to the local auth cache
    BasicScheme basicAuth = new BasicScheme();
    // Caching a BasicScheme for the gateway host makes the client send basic credentials with the
    // first request instead of waiting for a 401 challenge.
    authCache.put(httpHost, basicAuth);

    // Add AuthCache to the execution context
    localContext = HttpClientContext.create();
    // This one context is reused by every process call.
    localContext.setAuthCache(authCache);

  }

  @Override
  public void disconnect() {
    if (httpClientConnectionManager != null) {
      // Close connections idle for more than 0 msec
      httpClientConnectionManager.closeIdleConnections(0,
          TimeUnit.MILLISECONDS);
      // Then all others; connect must run again before process can be used.
      httpClientConnectionManager.shutdown();
      httpClientConnectionManager = null;
    }
    if (httpClient != null) {
      // The client is dropped without its own close; its connections were already closed through
      // the manager shutdown above.
      httpClient = null;
    }
  }

  @Override
  public Message process(Message message) throws MessageProcessingException {

    try {

      // Pack User/Password into Message
      message.putContext("account.id", accountID);
      // The credentials travel inside the XML context as well as in the basic-auth header.
      message.putContext("account.password", password);

      HttpPost request = new HttpPost(serverURL);
      request.setConfig(requestConfig);
      try {

        request.setHeader(VERSION_HEADER, VERSION);
        // Pack the message
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole message is serialized into memory before sending.
        serializer.writeMessage(message, baos);
        request.setEntity(new ByteArrayEntity(baos.toByteArray()));

        // Execute and get the response.
        CloseableHttpResponse response = httpClient.execute(httpHost, request, localContext);

        // Get status code
        int returnCode = response.getStatusLine().getStatusCode();

        // Any other status, including other 2xx codes, is treated as a failure.
        if (returnCode != 200) {
          throw new MessageProcessingException("Unexpected HTTP Return code: "
              + returnCode);
        }

        HttpEntity responseEntity = response.getEntity();

        if (responseEntity == null) {
          throw new MessageProcessingException("Response was empty");
        }

        // XMLSerializer parses this stream with external entity resolution turned off.
        InputStream istream = responseEntity.getContent();
        // Turn the content into Message
        Message messageOut = serializer.readMessage(istream);

        // check to see if it from the server and something failed
        if (MessageProcessingException.isErrorMessage(messageOut)) {
          // A reply the server marked as an error becomes an exception carrying that reply.
          throw new MessageProcessingException(messageOut);
        }

        // put the original context we sent into the response
        messageOut.putContext(message.getContext());

        return messageOut;
      } finally {
        // Finalize
        request.releaseConnection();
      }
    } catch (SerializationException e) {
      throw new MessageProcessingException(e);
    } catch (UnknownHostException e) {
      // This and InterruptedIOException are subclasses of IOException, so they must be caught
      // before the general IOException clause below.
      throw new ConnectionException("Unknown Host: " + e.getMessage(), e);
    } catch (InterruptedIOException e) {
      // We need to special case this for timeouts
      throw new TimeoutException(e);
    } catch (IOException e) {
      String msg = e.getMessage();
      // Some IOExceptions carry no message; this gives the ConnectionException readable text.
      if (msg == null)
        msg = "Error communicating with server";
      throw new ConnectionException(msg, e);
    }

  }

  /**
   * Only null falls back to the default; an empty string is kept as given.
   */
  private String getConfigValue(String value, String defaultValue) {
    return (value != null) ? value : defaultValue;
  }

  /**
   * Fields are assigned as parsing goes, so a ConfigurationException part way leaves the fields
   * set before it already changed.
   */
  private void loadConfig(Map config) throws ConfigurationException {
    // Just return if we've got nothing
    if (config == null)
      return;

    // =========== Parse the protocol ===========
    String protocol = (String) config.get("connection.type");
    // Matching below is case-sensitive after trimming, so "https" is rejected as an unknown
    // protocol.
    if (protocol == null) {
      protocol = "HTTPS";
    } else {
      protocol = protocol.trim();
    }

    // =========== Parse the Port ===========
    int serverPort;
    // Default ports are 8080 for HTTP and 443 for HTTPS; a url.port value overrides them.
    if ("HTTP".equals(protocol))
      serverPort = 8080;
    else if ("HTTPS".equals(protocol))
      serverPort = 443;
    else
      throw new ConfigurationException("Unknown HTTP protocol: " + protocol);

    // =========== Parse Host Name ===========
    serverHost = getConfigValue((String) config.get("url.host"),
        DEFAULT_SERVER_HOST);

    // =========== Parse the Port ===========
    String portString = (String) config.get("url.port");
    try {
      // The blank check trims but parseInt does not, so " 80" is reported as not an integer.
      if ((portString != null) && (portString.trim().length() > 0))
        serverPort = Integer.parseInt(portString);
    } catch (NumberFormatException e) {
      throw new ConfigurationException("Port not an integer: " + portString);
    }
    // The range check covers the defaults as well as a configured port.
    if ((serverPort < 1) || (serverPort > 65535))
      throw new ConfigurationException("Port not between 1 and 65535: "
          + serverPort);

    // =========== Parse User/Password ===========
    accountID = (String) config.get("account.ID");
    password = (String) config.get("account.password");

    // =========== Parse the Timeout ===========
    String timeoutString = (String) config.get("timeout");
    try {
      // For example "30000" gives a 30 second read timeout; zero or negatives are rejected just
      // below.
      timeoutMS = ((timeoutString == null) || (timeoutString.trim().length() == 0)) ? DEFAULT_TIMEOUT
          : Integer.parseInt(timeoutString);
    } catch (NumberFormatException e) {
      throw new ConfigurationException("Timeout not an integer: "
          + timeoutString);
    }
    if (timeoutMS <= 0)
      throw new ConfigurationException(
          "Timeout must be greater than 0: " + timeoutMS);

    // =========== Parse the Input Cleanup ===========
    String inputCleanupString = (String) config.get("input.cleanup");
    try {
      // parseBoolean yields true only for "true" in any letter case; "yes" or "1" give false.
      inputCleanup = ((inputCleanupString == null) || (inputCleanupString
          .trim().length() == 0)) ? false
              : Boolean.parseBoolean(inputCleanupString);
    } catch (Exception e) {
      throw new ConfigurationException(
          "input cleanup should be " + "true or false");
    }
    // Publishes the flag as a JVM-wide system property, visible to all other code in the process.
    System.setProperty("input.cleanup", Boolean.toString(inputCleanup));

    // =========== Parse the Proxy ===========
    proxyHost = getConfigValue((String) config.get("proxyHost"), null);
    proxyPort = getConfigValue((String) config.get("proxyPort"), null);
    proxyUser = getConfigValue((String) config.get("proxyUser"), null);
    proxyPassword = getConfigValue((String) config.get("proxyPassword"), "");

    // Generate Server host URL
    serverHostURL = protocol + "://" + serverHost
        + ((serverPort > 0) ? (":" + serverPort) : "");
    // Generate Server URL
    serverURL = serverHostURL + "/runtime/gateway";

    // =========== Load the Proxy if we have it ===========
    useProxyServer = false;
    // A proxy needs both host and port; a user alone is ignored. The flag was reset just above, so
    // a config without a proxy turns it off again.
    if ((proxyHost != null) && (proxyPort != null)) {
      // The prefix comes from the lower-cased protocol, such as https.proxyHost; these JVM
      // properties are only ever set here, so they stay set after a later config without a proxy.
      String connectionType = protocol.toLowerCase() + ".";
      System.setProperty(connectionType + PROXY_SET, "true");
      System.setProperty(connectionType + "proxyHost", proxyHost);
      System.setProperty(connectionType + "proxyPort", proxyPort);
      useProxyServer = true;
    }
  }

}
