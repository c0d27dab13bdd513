package com.calbeno.integration.pmgt.cs.exception;

/**
 * Exception to indicate that an 'Error' type of entry is availaule in the response from the backend 
 *
 */
public class ErrorFoundInResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Unchecked, so callers need not declare it; the two-argument form keeps the underlying cause
     * for the stack trace.
     */
    public ErrorFoundInResponseException(String message , Throwable throwable){
        super( message, throwable );
    }

    public ErrorFoundInResponseException( String message ){
        super( message );
    }
    
    public ErrorFoundInResponseException( Throwable throwable ) {
        super( throwable );
    }

}
