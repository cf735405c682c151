package org.solnerel.ws.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.message.MessageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that uses a supplied error class to deserialise errors from response entities,
 * and when appropriate, throws an exception with the deserialised message.
 * <p/>
 * If no error type is supplied, or the error cannot be deserialised to it, then the exception will be thrown
 * without a message.
 * <p/>
 * Typically, the error class will have a {@code toString()} method that furnishes a suitable message.
 */
public class ErrorResponseFilter implements ClientResponseFilter {

    /**
     * Jackson object mapper.
     */
    private final ObjectMapper mapper;

    /**
     * The class of the error objects. May be {@code null}.
     */
    private final Class<?> errorType;

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(ErrorResponseFilter.class);

    /**
     * Constructs an {@link ErrorResponseFilter} with no error type. Exceptions are thrown without messages.
     */
    public ErrorResponseFilter() {
        // The mapper may be null here because it is only used when an error type is set, and this
        // constructor sets none.
        this(null, null);
    }

    /**
     * Constructs an {@link ErrorResponseFilter} that uses a supplied error class to deserialise JSON.
     * <p/>
     * It is assumed that the deserialised error objects have meaningful {@code toString()} methods.
     *
     * @param mapper    the mapper to serialise/deserialise errors
     * @param errorType the class used to deserialise errors. May be {@code null}
     */
    public ErrorResponseFilter(ObjectMapper mapper, Class<?> errorType) {
        this.mapper = mapper;
        this.errorType = errorType;
    }

    /**
     * Filter method called after a response has been provided for a request.
     * <p/>
     * If the response has an error status and a JSON or plain text entity, the following exception will be thrown:
     * <ul>
     * <li>{@link BadRequestException} for 400
     * <li>{@link NotAuthorizedException} for 401
     * <li>{@link ForbiddenException} for 403
     * <li>{@link NotFoundException} for 404
     * <li>{@link NotAllowedException} for 405
     * <li>{@link NotAcceptableException} for 406
     * <li>{@link NotSupportedException} for 415
     * <li>{@link InternalServerErrorException} for 500
     * <li>{@link ServiceUnavailableException} for 503
     * <li>{@link WebApplicationException} otherwise
     * </ul>
     * <p/>
     * The error message, if any, will be used as the exception message.
     *
     * @param requestContext  the request context
     * @param responseContext valid container for the response returned from the
     *                        previous filter/transport layer. Response context is mutable.
     */
    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        Response.StatusType statusInfo = responseContext.getStatusInfo();
        WebApplicationException exception;
        // Only 4xx and 5xx responses are checked. Every other status passes through untouched.
        if (statusInfo.getFamily() == Response.Status.Family.CLIENT_ERROR
            || statusInfo.getFamily() == Response.Status.Family.SERVER_ERROR) {
            MediaType mediaType = responseContext.getMediaType();
            // An error response with no entity, or with a type other than JSON or plain text, is
            // also left for the caller to handle and throws nothing.
            if (responseContext.hasEntity() && MediaTypes.isA(mediaType, MediaType.APPLICATION_JSON_TYPE,
                                                              MediaType.TEXT_PLAIN_TYPE)) {
                // This reads the entity stream to its end. The message is null when no error type
                // is set or nothing usable could be read.
                String message = getErrorMessage(responseContext, mediaType);
                int status = responseContext.getStatus();

                switch (status) {
                    case 400:
                        exception = (message == null) ? new BadRequestException() : new BadRequestException(message);
                        break;
                    case 401:
                        // NotAuthorizedException needs a Response or a challenge, so a response
                        // carrying only the status is built for it.
                        exception = createNotAuthorisedException(message, status);
                        break;
                    case 403:
                        exception = (message == null) ? new ForbiddenException() : new ForbiddenException(message);
                        break;
                    case 404:
                        exception = (message == null) ? new NotFoundException() : new NotFoundException(message);
                        break;
                    case 405:
                        // The Allow header is passed on because NotAllowedException rejects a
                        // response without one.
                        exception = createNotAllowedException(message, responseContext);
                        break;
                    case 406:
                        exception = (message == null) ? new NotAcceptableException()
                                                      : new NotAcceptableException(message);
                        break;
                    case 415:
                        exception = (message == null) ? new NotSupportedException() : new NotSupportedException(message);
                        break;
                    case 500:
                        exception = (message == null) ? new InternalServerErrorException()
                                                      : new InternalServerErrorException(message);
                        break;
                    case 503:
                        exception = (message == null) ? new ServiceUnavailableException()
                                                      : new ServiceUnavailableException(message);
                        break;
                    default:
                        exception = (message == null) ? new WebApplicationException(status)
                                                      : new WebApplicationException(message, status);
                        break;
                }
                throw exception;
            }
        }
    }

    /**
     * Creates a new {@link NotAuthorizedException}.
     *
     * @param message the error message. May be {@code null}
     * @param status  the response status
     * @return a new exception
     */
    private WebApplicationException createNotAuthorisedException(String message, int status) {
        // Only the status is kept. Headers and entity from the received response are not copied.
        Response response = Response.status(status).build();
        return (message == null) ? new NotAuthorizedException(response)
                                 : new NotAuthorizedException(message, response);
    }

    /**
     * Creates a new {@link NotAllowedException}.
     *
     * @param message         the error message. May be {@code null}
     * @param responseContext the response context
     * @return a new exception, or a {@link ClientErrorException} if it couldn't be created
     */
    private WebApplicationException createNotAllowedException(String message, ClientResponseContext responseContext) {
        WebApplicationException result = null;
        try {
            // If the server sent a 405 without an Allow header, building the exception fails. The
            // failure is logged and the fallback below is used.
            String allowed = responseContext.getHeaderString(HttpHeaders.ALLOW);
            Response response = Response.status(Response.Status.METHOD_NOT_ALLOWED)
                                        .header(HttpHeaders.ALLOW, allowed).build();
            result = message == null ? new NotAllowedException(response)
                                     : new NotAllowedException(message, response);
        } catch (Throwable exception) {
            log.error("Failed to create NotAllowedException: " + exception.getMessage(), exception);
        }
        // The fallback still reports status 405 and keeps any message.
        return (result == null) ? new ClientErrorException(message, Response.Status.METHOD_NOT_ALLOWED) : result;
    }

    /**
     * Returns the error message from the response entity.
     *
     * @param responseContext the response context
     * @param mediaType       the media type
     * @return the error message. May be {@code null}
     */
    private String getErrorMessage(ClientResponseContext responseContext, MediaType mediaType) {
        String result = null;
        String response = null;
        try {
            // Bytes are decoded with the charset taken from the response media type.
            Charset charset = MessageUtils.getCharset(mediaType);
            InputStreamReader reader = new InputStreamReader(responseContext.getEntityStream(), charset);
            response = IOUtils.toString(reader);
            // Without an error type, even a plain text body yields no message, as the class
            // documentation describes.
            if (response != null && errorType != null) {
                if (MediaTypes.isA(mediaType, MediaType.APPLICATION_JSON_TYPE)) {
                    // The message is whatever the error type's toString() returns. The JSON must
                    // map onto that type, or the catch below applies.
                    Object error = mapper.readValue(response, errorType);
                    result = (error != null) ? error.toString() : null;
                } else {
                    result = response;
                }
                // A blank or whitespace-only message becomes null, so the exception is built with
                // its no-message constructor.
                result = StringUtils.trimToNull(result);
            }
        } catch (Throwable exception) {
            log.error("Failed to deserialise error from response=\"" + response + "\": " + exception.getMessage(),
                      exception);
        }
        return result;
    }
}
