package com.calbeno.integration.pmgt.cs.xstream;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import com.calbeno.integration.pmgt.cs.request.RequestBody;
import com.thoughtworks.xstream.converters.Converter;

public class XStreamTransformerTest {

    @Test
    public void readsRequestBodyInTheFormatItWasSentIn() throws Exception {
        XStreamTransformer transformer = new XStreamTransformer(
                Collections.singletonMap( "request", RequestBody.class.getName() ),
                Collections.<Converter> singletonList( new RequestBodyConverter() ) );

        String content = "<a><b>1</b><c>two</c></a><d x=\"1\" y=\"2\">text</d><e />";
        RequestBody body = (RequestBody) transformer.getObject( "<request>" + content + "</request>" );
        assertEquals( content, body.getBody() );

        body = (RequestBody) transformer.getObject( "<request>plain text</request>" );
        assertEquals( "plain text", body.getBody() );
    }

}
