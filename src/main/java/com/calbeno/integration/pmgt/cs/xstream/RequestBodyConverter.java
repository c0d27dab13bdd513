/*
 * Rebuilds the XML text inside an element that XStream is reading as a RequestBody and hands it
 * back as a RequestBody string. unmarshal takes either the element's escaped text or, for each
 * child in turn, a recursive walk through buildMessageRecursive. That walk writes start tag,
 * attributes, content and end tag into one shared StringBuilder. The outer element's own tag is
 * never written, and writing objects back out is refused.
 */
package com.calbeno.integration.pmgt.cs.xstream;

import com.google.common.xml.XmlEscapers;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.calbeno.integration.pmgt.cs.request.RequestBody;

/**
 * This class packs the whole request body to the same format as it has been sent in incoming request 
 *
 */
public class RequestBodyConverter implements Converter {

    @SuppressWarnings( "rawtypes" )
    @Override
    public boolean canConvert( Class type ) {
        // Matches RequestBody and any subclass of it.
        return RequestBody.class.isAssignableFrom( type );
    }

    @Override
    public void marshal( Object source, HierarchicalStreamWriter writer, MarshallingContext context ) {
        // Only the read direction is supported, so toXML on a RequestBody fails here.
        throw new UnsupportedOperationException( "unmarshaling only" );
    }

    @Override
    public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext context ) {

        StringBuilder message = new StringBuilder();
        if( !reader.hasMoreChildren() ) {
            message.append( XmlEscapers.xmlContentEscaper().escape( reader.getValue() ) );
        } else {
            // Each moveDown is paired with a moveUp, so the reader is back on the outer element
            // when the loop asks for the next child.
            while( reader.hasMoreChildren() ) {
                reader.moveDown();
                buildMessageRecursive( reader, message );
                reader.moveUp();
            }
        }

        return new RequestBody( message.toString() );

    }

    private void buildMessageRecursive( HierarchicalStreamReader reader, StringBuilder sb ) {

        String nodeName = reader.getNodeName();
        sb.append( "<" + nodeName );

        int numAttributes = reader.getAttributeCount();
        if( numAttributes > 0 ) {
            sb.append( " " );
            for( int i = 0; i < numAttributes; i++ ) {
                String attributeName = reader.getAttributeName( i );
                String attributeValue = XmlEscapers.xmlAttributeEscaper().escape( reader.getAttribute( i ) );
                sb.append( attributeName + "=\"" + attributeValue + "\"" );
                // Attributes are separated by single spaces with none after the last, e.g. a="1"
                // b="2".
                boolean lastAttribute = i == numAttributes - 1;
                if( !lastAttribute ) {
                    sb.append( " " );
                }
            }

        }

        boolean containsChildren = reader.hasMoreChildren();
        boolean containsValue = !reader.getValue().isEmpty();
        boolean empty = !containsChildren && !containsValue;

        // An element with neither children nor text closes itself, e.g. <a />; otherwise the tag
        // is left open for its content and a closing tag.
        sb.append( !empty ? ">" : " />" );

        // When children exist, any text directly in the element is not written.
        if( containsChildren ) {
            while( reader.hasMoreChildren() ) {
                reader.moveDown();
                buildMessageRecursive( reader, sb );
                reader.moveUp();
            }
        } else if( containsValue ) {
            sb.append( XmlEscapers.xmlContentEscaper().escape( reader.getValue() ) );
        }

        if( !empty ) 
            sb.append( "</" + nodeName + ">" );
    }
}
