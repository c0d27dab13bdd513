/*
 * Checks that an XStreamTransformer given a "request" alias and a RequestBodyConverter turns a
 * request element into a RequestBody that holds its inner content exactly as sent. It also checks
 * that a transformer built without aliases refuses a class written by its full name.
 */
package com.calbeno.integration.pmgt.cs.xstream;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import com.calbeno.integration.pmgt.cs.request.RequestBody;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.security.ForbiddenClassException;

public class XStreamTransformerTest {

    @Test
    public void readsRequestBodyInTheFormatItWasSentIn() throws Exception {
        XStreamTransformer transformer = new XStreamTransformer(
                Collections.singletonMap( "request", RequestBody.class.getName() ),
                Collections.<Converter> singletonList( new RequestBodyConverter() ) );

        // Nested elements, attributes with escaped quotes and ampersands, escaped text and an
        // empty element must all come back with their entities still unexpanded.
        String content = "<a><b>1</b><c>two</c></a><d x=\"1\" y=\"&quot;a&quot; &amp; b\">1 &lt; 2</d><e />";
        RequestBody body = (RequestBody) transformer.getObject( "<request>" + content + "</request>" );
        assertEquals( content, body.getBody() );

        body = (RequestBody) transformer.getObject( "<request>plain &amp; text</request>" );
        assertEquals( "plain &amp; text", body.getBody() );
    }

    @Test( expected = ForbiddenClassException.class )
    public void readsNoClassThatIsNotAliased() throws Exception {
        String name = RequestBody.class.getName();
        // With no aliases, the full class name as element must be forbidden rather than read.
        new XStreamTransformer().getObject( "<" + name + "><body>text</body></" + name + ">" );
    }

}
