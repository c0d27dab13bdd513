package com.calbeno.integration.pmgt.cs.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.integration.annotation.Transformer;

/**
 * This Class is used to expose methods having @Transformer annotation for xml to object transformation and vice versa
 *
 */
public class XStreamTransformer {

    /**
     * DomDriver reads the whole document into a DOM before mapping it to objects.
     */
    XStream xstream = new XStream( new DomDriver() );

    // only the standard types and the aliased classes below are read from incoming XML
    {
        XStream.setupDefaultSecurity( xstream );
    }

    public XStreamTransformer() {
    }

    /**
     * Each entry maps an XML element name to a fully qualified class name. The class is loaded
     * here, so an unknown name fails construction with ClassNotFoundException, and each class is
     * also added to the allowed types.
     */
    public XStreamTransformer( Map<String, String> aliases ) throws Exception {
        Iterator<Entry<String, String>> entries = aliases.entrySet().iterator();
        while( entries.hasNext() ) {
            Entry<String, String> entry = entries.next();
            xstream.alias( entry.getKey(), Class.forName( entry.getValue() ) );
            xstream.allowTypes( new String[] { entry.getValue() } );
        }
    }

    // this constructor is used to register custom converters
    public XStreamTransformer( Map<String, String> aliases, List<Converter> converters ) throws Exception {
        this( aliases );

        for( Converter convertor : converters ) {
            xstream.registerConverter( convertor );
        }

    }

    /**
     * Exposed to Spring Integration as a transformer; the payload becomes an object of the class
     * aliased to its root element.
     */
    @Transformer
    public Object getObject( String xml ) {
        return xstream.fromXML( xml );
    }

    public Object getXML( Object object ) {
        // A String argument comes back wrapped in a string element.
        return xstream.toXML( object );
    }

}
