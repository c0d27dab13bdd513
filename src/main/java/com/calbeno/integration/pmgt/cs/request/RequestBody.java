package com.calbeno.integration.pmgt.cs.request;

/**
 * The whole request body, packed as text in the format it has been sent in (see RequestBodyConverter)
 *
 */
public class RequestBody {

    private String body;

    /**
     * Stores the text as given; a null body is kept as null.
     */
    public RequestBody( String body ) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

}
