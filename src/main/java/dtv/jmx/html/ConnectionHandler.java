package dtv.jmx.html;

import dtv.util.Base64;
import dtv.util.ByteUtils;
import dtv.util.FileUtils;
import dtv.util.ImageUtils;
import dtv.util.crypto.EncString;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This class implements a handler for an established connection to the HTML adapter. (see
 * {@link dtv.jmx.html.HttpsServer}). This handler reads requests from the connection and calls the
 * appropriate function to deal with each request generally based on the type of request made by
 * the connector.
 * 
 * 
 */
public class ConnectionHandler
    implements Runnable {
    private static final Logger logger_ = Logger.getLogger(ConnectionHandler.class);
    private static final Logger ACCESS_LOGGER = LogManager.getLogger("JMX_HTTP_ACCESS_LOG");

    private final HttpsServer srv_;
    private final Thread thread_;
    private volatile boolean interruptCalled_ = false;
    private Socket sockClient_ = null;
    private String _userId;

    /**
     * The thread starts before this constructor finishes, and run reads sockClient_, so the socket
     * is assigned first.
     */
    public ConnectionHandler(Socket argSocket, HttpsServer argServer, int argRequestId) {
        srv_ = argServer;
        thread_ = createThread(argServer, argRequestId);
        sockClient_ = argSocket;
        thread_.start();
    }

    /**
     * Interrupt the handler thread.
     */
    public void interrupt() {
        logger_.debug("interrupt start");
        // Sets the flag so the keep-alive loop stops after the current response, even if the
        // blocked read is not woken by the interrupt.
        interruptCalled_ = true;
        if (thread_ != null) {
            thread_.interrupt();
        }
        logger_.debug("interrupt end");
    }

    /**
     * The calling thread will wait until the this handler has finished.
     */
    public void join() {
        if (thread_ != null) {
            try {
                // An interrupt while waiting is swallowed, so the calling thread's interrupt
                // status is lost.
                thread_.join();
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    public void run() {
        try {
            srv_.notifyClientHandlerCreated(this);

            logger_.debug("Start Html request handler");

            try {
                // One request object is reused for every request on a keep-alive connection;
                // readFrom must refill it each time.
                HttpRequest req = new HttpRequest(new HttpBody());
                while (true) {
                    HttpResponse resp = null;

                    try {
                        req.readFrom(sockClient_.getInputStream());
                        resp = processRequest(req);
                    } catch (MalformedHtmlException ex) {
                        logger_.error("CAUGHT EXCEPTION", ex);
                        // A malformed request still gets a 400 reply and an access log line before
                        // the loop decides whether to continue.
                        resp = makeErrorResponse(ResponseCode.BAD_REQUEST);
                    }

                    ACCESS_LOGGER.info(sockClient_.getInetAddress() + " - "
                        + (_userId == null ? "" : _userId) + " \"" + req.getMethod() + " "
                        + req.getURIPath() + "\" " + resp.getStatusCode().getCode() + " "
                        + resp.getContentLength());

                    resp.writeTo(sockClient_.getOutputStream());
                    /* if there is a problem with the response we should quit */
                    if (!(req.hasKeepAliveFlag() && (resp.getStatusCode() == ResponseCode.OK) && !interruptCalled_)) {
                        break;
                    }
                }
            } catch (InterruptedIOException ex) {
                logger_.debug("Request handler interrupted", ex);
            } catch (SSLException ex) {
                logger_.warn("client [" + sockClient_ + "] connected as http:// instead of https://");
                logger_.debug("CAUGHT EXCEPTION", ex);
            } catch (EOFException ex) {
                logger_.debug("Connection closed by peer", ex);
            } catch (SocketException ex) {
                // getMessage can be null for some SocketExceptions, and then this line throws a
                // NullPointerException.
                if (ex.getMessage().equals("Interrupted system call")) {
                    logger_.debug("Request handler interrupted", ex);
                } else {
                    logger_.debug("CAUGHT EXCEPTION", ex);
                }
            } catch (IOException ex) {
                logger_.error("CAUGHT EXCEPTION", ex);
            } finally {
                try {
                    // The socket is closed however the loop ends; the outer finally always tells
                    // the server that this handler is gone.
                    sockClient_.close();
                    logger_.debug("Socket is now closed");
                } catch (IOException ex) {
                    logger_.debug("CAUGHT EXCEPTION", ex);
                }
            }
        } finally {
            srv_.notifyClientHandlerDeleted(this);
        }

    }

    /**
     * Verify that the user and password are correct. If so return true otherwise false. This
     * function requires an extra parameter since BASIC Authentication does not support a session.
     * In each request the user and password are resubmitted. In addition only the encoded password
     * is sent and it is not encrypted. To prevent possible password capture All information should
     * be sent using SSL.
     * 
     * @param argRequest the current request
     * @return If the user and password are correct true will be returned otherwise false will be
     *         returned
     */

    protected boolean authenticateRequest(HttpRequest argRequest) {
        logger_.debug("Authenticate the HTML request, using the 'Basic Authentication Scheme'");
        // We use the Basic Authorization scheme.
        // First retrieve the Authorization header from the current request.
        String authHeader = argRequest.getHeader(5);

        // if the prefix "Basic " is not in the authorizaion header then reject
        if ((authHeader == null) || (!authHeader.startsWith("Basic "))) {
            return (false);
        }
        // get the login info out of the authHeader
        String encodedResponse = authHeader.substring("Basic ".length());
        LoginInfo info = new LoginInfo(encodedResponse);
        // Stored before the check, so the access log shows the claimed id even when authentication
        // fails.
        _userId = info.getId();
        return srv_.checkChallengeResponse(info.getId(), info.getPassword());
    }

    /**
     * Gets the directory that holds the images displayed for the GUI.
     * 
     * @return img directory
     */
    protected File getImageDir() {
        return new File(srv_.getImageDirectory());
    }

    /**
     * Gets the directory that holds the log files.
     * 
     * @return log directory
     */
    protected File getLogDir() {
        return new File(srv_.getLogDirectory());
    }

    /**
     * Make an HTML error response with no message.
     * 
     * @param argStatus status of error
     * @return an HTML error response
     */
    protected HttpResponse makeErrorResponse(ResponseCode argStatus) {
        return makeErrorResponse(argStatus, null);
    }

    /**
     * Make an HTML error response that includes a message.
     * 
     * @param argStatus status of the error.
     * @param argMessage message related to error
     * @return an HTML error response with message
     */
    protected HttpResponse makeErrorResponse(ResponseCode argStatus, String argMessage) {
        String html = "<HTML><BODY><HR><P><FONT SIZE=+3 COLOR=red><B>" + argStatus
            + "</B></FONT><P><HR><P>" + (argMessage == null ? "" : argMessage) + "</P>"
            + "</BODY></HTML>";
        HttpResponse resp = new HttpResponse(new HttpBody(html.getBytes(StandardCharsets.UTF_8)));
        resp.setStatusCode(argStatus);
        // header 1: content type, 2: date, 4: authentication challenge
        resp.setHeader(1, "text/html");
        resp.setHeader(2, new Date().toString());
        // Only a 401 reply carries a challenge header; other statuses clear it with null.
        resp.setHeader(4, argStatus == ResponseCode.UNAUTHORIZED ? "Basic realm=\"XSTORE\""
            : null);
        return resp;
    }

    /**
     * Make an HTML image response. If argMimeType is null, it will be inferred from the file
     * content.
     * 
     * @param argImageFile image to respond with
     * @param argMimeType MIME type of image file
     * @return an HTML image response
     */
    protected HttpResponse makeImageResponse(File argImageFile, String argMimeType) {
        try {
            byte[] bytes = FileUtils.loadFileBytes(argImageFile);
            HttpResponse resp = new HttpResponse(new HttpBody(bytes));
            resp.setStatusCode(ResponseCode.OK);
            if (argMimeType == null) {
                // The MIME type is read from the image bytes when the caller gives none; a read or
                // detection failure gives a 404.
                argMimeType = ImageUtils.getImageInfo(bytes).getMimeType();
            }
            resp.setHeader(1, argMimeType);
            resp.setHeader(2, new Date().toString());
            return resp;
        } catch (Exception ex) {
            logger_.debug("CAUGHT EXCEPTION", ex);
            return makeErrorResponse(ResponseCode.NOT_FOUND);
        }
    }

    /**
     * Make an HTML image response. The MIME type is inferred from the file content.
     * 
     * @param argImageFile image to respond with
     * @return an HTML image response
     */
    protected HttpResponse makeImageResponse(String argImageFile) {
        // Any name containing ".." is refused, so a request cannot climb out of the image
        // directory.
        if (argImageFile.indexOf("..") != -1) {
            return makeErrorResponse(ResponseCode.FORBIDDEN);
        }
        File imageFile = new File(getImageDir(), argImageFile);
        return makeImageResponse(imageFile, null);
    }

    /**
     * Make an HTML response of the file contents from the log directory.
     * 
     * @param argLogFile name of log file in the configured log directory
     * @return an HTML response containing the contents of the file
     */
    protected HttpResponse makeLogResponse(String argLogFile) {
        // Refuses ".." for the same reason, keeping requests inside the log directory.
        if (argLogFile.indexOf("..") != -1) {
            return makeErrorResponse(ResponseCode.FORBIDDEN);
        }
        File logFile = new File(getLogDir(), argLogFile);
        try {
            byte[] bytes = FileUtils.loadFileBytes(logFile);
            HttpResponse resp = new HttpResponse(new HttpBody(bytes));
            resp.setStatusCode(ResponseCode.OK);
            resp.setHeader(1, "text/plain");
            resp.setHeader(2, new Date().toString());
            return resp;
        } catch (Exception ex) {
            logger_.debug("CAUGHT EXCEPTION", ex);
            return makeErrorResponse(ResponseCode.NOT_FOUND);
        }
    }

    /**
     * Make an HTML response.
     * 
     * @param argHtml a String containing the HTML for this response
     * @return an OK HTML response
     */
    protected HttpResponse makeOkResponse(String argHtml) {
        HttpBody body = new HttpBody(argHtml.getBytes(StandardCharsets.UTF_8));
        HttpResponse response = new HttpResponse(body);
        response.setStatusCode(ResponseCode.OK);
        response.setHeader(1, "text/html");
        response.setHeader(2, new Date().toString());
        return response;
    }

    /**
     * Process a GET request and return the required HTML page.
     * 
     * 
     * @param httprequest the GET request
     * @return HTML Response content after the GET request is parsed and results fetched
     */
    protected HttpResponse processGetRequest(HttpRequest httprequest) {
        String uriPath = httprequest.getURIPath();
        ResponseCode status = ResponseCode.OK;
        String page = null;
        logger_.info("Processing  GET request " + uriPath);
        if (uriPath.startsWith("/Request/")) {
            String subPath = uriPath.substring("/Request/".length());
            if (subPath.equals("getDomain")) {
                page = srv_.getMBeanServer().getDefaultDomain() + ":";
            } else {
                status = ResponseCode.BAD_REQUEST;
            }
        } else if (uriPath.startsWith("/ViewObjectRes")) {
            String viewPath = uriPath.substring("/ViewObjectRes".length());
            HtmlMBeanPage pageBuilder = new HtmlMBeanPage(srv_);
            pageBuilder.buildPage(viewPath);
            page = pageBuilder.getPage();
        } else if (uriPath.startsWith("/SetForm")) {
            String objName = uriPath.substring("/SetForm".length());
            // The search starts at index 1 to skip the slash at the front; the path needs both a
            // later slash and a query part.
            int slashIndex = objName.indexOf('/', 1);
            int queryIndex = objName.indexOf('?');
            if ((slashIndex >= 0) && (queryIndex >= 0)) {
                String request = objName.substring(queryIndex);
                objName = objName.substring(0, queryIndex);
                HtmlMBeanPage pageBuilder = new HtmlMBeanPage(srv_);
                // A false result means the page builder already holds an error page to show; on
                // success the object page is built again.
                boolean retCode = pageBuilder.setObjectValue(objName, request);
                if (!retCode) {
                    page = pageBuilder.getPage();
                } else {
                    // If no error was found
                    pageBuilder.buildPage(objName);
                    page = pageBuilder.getPage();
                }
            } else {
                status = ResponseCode.BAD_REQUEST;
            }
        } else if (uriPath.startsWith("/InvokeAction")) {
            String request = uriPath.substring("/InvokeAction".length());
            request = request.trim();
            HtmlOperationPage pageBuilder = new HtmlOperationPage(srv_);
            pageBuilder.buildPage(request);
            page = pageBuilder.getPage();
        } else if (uriPath.equals("/")) {
            HtmlHomePage pageBuilder = new HtmlHomePage(srv_);
            pageBuilder.buildPage(uriPath);
            page = pageBuilder.getPage();
        } else if (uriPath.equalsIgnoreCase("/favicon.ico")) {
            return makeImageResponse(new File(getImageDir(), "favicon.ico"), "image/x-icon");
        } else if (uriPath.startsWith("/img/")) {
            return makeImageResponse(uriPath.substring("/img/".length()));
        } else if (uriPath.startsWith("/log/")) {
            return makeLogResponse(uriPath.substring("/log/".length()));
        } else {
            status = ResponseCode.BAD_REQUEST;
        }

        // Any branch that sets no page or a non-OK status ends in a plain 400, whatever the reason
        // was.
        if ((page == null) || (status != ResponseCode.OK)) {
            logger_.error("Bad request: request not supported or HTML page empty");
            return makeErrorResponse(ResponseCode.BAD_REQUEST);
        }
        return makeOkResponse(page);
    }

    /**
     * Process a HTML GET request and return back HTML. This is the main request processing method.
     * It performs authentication of the HTML request before processing.
     * 
     * @param argReq the current request
     * @return HTML Response content after non-SSL/SSL HTML request is parsed and results fetched.
     *         In any case this function should ALWAYS return a response to indicate correct status
     *         so proper http response code and response body can be formed. In case of
     *         authentication error, UNAUTHORIZED response should be formed
     */

    protected HttpResponse processRequest(HttpRequest argReq) {
        logger_.debug("Process the Html request");
        HttpResponse resp = null;

        // reject access if authentication fails
        if (!authenticateRequest(argReq)) {
            logger_.info("Authentication failed");
            resp = makeErrorResponse(ResponseCode.UNAUTHORIZED);
        } else {
            if (argReq.getMethod() == HttpRequest.Method.GET) {
                resp = processGetRequest(argReq);
            } else {
                // we're definitely not interested in any other request
                logger_.info("Bad request: request not supported");
                resp = makeErrorResponse(ResponseCode.BAD_REQUEST);
            }
        }

        // propagate the keep alive header to the response
        resp.setHeader(3, argReq.getHeader(3));
        return resp;
    }

    private Thread createThread(HttpsServer argServer, int argRequestId) {
        return new Thread(this, makeDebugTag(argServer, argRequestId));
    }

    protected static String makeDebugTag(HttpsServer argServer, int argRequestId) {
        // Example: port 8443, request 7 gives "HtmlRequestHandler[8443][7]".
        return "HtmlRequestHandler[" + argServer.getPort() + "][" + argRequestId + "]";
    }

    static class LoginInfo {
        private final String _id;
        private final EncString _password;

        LoginInfo(String encodedResponse) {
            // The id ends at the first ':' and the password is all that follows, colons included; a
            // value with no colon has no password, so its authentication fails.
            byte[] responseBytes = Base64.base64ToByteArray(encodedResponse);
            byte[][] loginParts = ByteUtils.split(responseBytes, (byte) ':');
            _id = new String(loginParts[0], StandardCharsets.UTF_8);
            _password = (loginParts.length < 2) ? null : EncString.valueOf(
                Arrays.copyOfRange(responseBytes, loginParts[0].length + 1, responseBytes.length));
        }

        public String getId() {
            return _id;
        }

        public EncString getPassword() {
            return _password;
        }
    }
}
