package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataTypeDAO;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.tools.MetHandler;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Abstract class provides methods for configuring SAXParser and loading existing metadata from the DB
 * 
 * 
 */
public abstract class AbstractImportCommand extends AbstractCommand {
    /**
     * SAX provides filter for reading large xml files
     * 
     * @param handler implementation of the override of the {@link DefaultHandler}
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
    @SuppressWarnings("deprecation")
    protected XMLReader getParser(MetHandler handler) throws SAXException, ParserConfigurationException
    {
        // Validation is off, so no DTD is needed; namespace awareness lets the handler see
        // namespace URIs and local names.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        spf.setNamespaceAware(true);
        // do not resolve external entities or load external DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Together with the two features above, this keeps the parser from fetching external
        // entities or DTDs while it reads the import file.
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = spf.newSAXParser();
        XMLReader xmlrd = saxParser.getXMLReader();
        // The same handler receives both content events and parse errors, so it decides whether a
        // warning or error stops the import.
        xmlrd.setContentHandler(handler);
        xmlrd.setErrorHandler(handler);
        return xmlrd;
    }

    /**
     * The shared loader runs under the current principal and its results are read right after, so
     * concurrent use of one command instance could mix results.
     */
    protected AdminMetadata getExistingModels() throws CommandException {
        modelLoader.execute(getPrincipal());
        return modelLoader.getResults();
    }
    
    protected Map<String, DataType> getDataTypes()throws CommandException {
        final Map<String, DataType> datatypes = new HashMap<String, DataType>();
        try {
            for(final DataType dt : dataTypeDAO.getDataTypes(getDefaultLocale())) {
                // Keys are lower-cased, so lookups must lower-case the type name too, for example
                // "VARCHAR" is found under "varchar". Types that differ only in case overwrite
                // each other, and the last one returned wins.
                datatypes.put(dt.getDatatype().toLowerCase(), dt);
            }
        } catch (final InvocationTargetException th) {
            // Only InvocationTargetException from the DAO is wrapped; runtime exceptions pass
            // through unchanged.
            throw new CommandException(th);
        }
        return datatypes;
    }
    
    protected DataTypeDAO dataTypeDAO;
    
    /**
     * Set the {@link DataTypeDAO} instance to use.
     * 
     * @param dao
     *            the {@link DataTypeDAO} object
     */
    public void setDataTypeDao(DataTypeDAO dao) {
        dataTypeDAO = dao;
    }

    protected LoadAdminModelCommand modelLoader;
    
    /**
     * Set the {@link LoadAdminModelCommand} instance to use.
     * 
     * @param command
     *            the {@link LoadAdminModelCommand} object
     */
    public void setLoadAdminModelCommand(LoadAdminModelCommand command) {
        modelLoader = command;
    }

    protected InputStream input;

}
