package com.ralnoro.dm.commands.mdm;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.mdm.AuditDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AdminMetadata;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.FieldType;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Exports sas administration data in a variety of formats. Provide the type of data
 * to be exported, the output format, and the list of Objects to be exported.
 * 
 * The output is generated as a simple grid, where each array in the double-array
 * represents a row of data, all rows have the same number of columns.
 * 
 */
public class ExportCommand extends AbstractCommand {

    // Reusable DAO's
    private RecordDAO entityDao;
    private EntityTypeDAO entityTypeDao;
    private SourceSystemDAO sourceSystemDao;
    private LanguageDAO languageDao;
    private AuditDAO auditDao;
    private HierarchyDAO hierarchyDao;
    private RelationshipTypeDAO relationshipTypeDao;
    private LoadAdminModelCommand modelLoader;

    private String type;
    private String format;
    private String filename;
    private String[][] fields;
    private String[] headers;
    private String title;

    private static FopFactory fopFactory = FopFactory.newInstance();

    /**
     * Telescoped execute method to retrieve list of model objects and then export
     * them.
     * 
     * @param type either 'entity', 'contributor', 'entity_type', 'source_system',
     *            'language', 'audit', 'relationship_type', or 'hierarchy'
     * @param format either 'csv', 'xls', or 'pdf'
     * @param values an optional set of ModelObjects, no validation is performed,
     *            may be set to null to retrieve all values from the database for
     *            the specified type.
     * @param sortField the name of the sortField
     * @param descending true if descending, false if not
     * @param title The name of the current entity type for entity exports, also
     *            used as the table name of PDF exports
     * @return ExportCommand
     */
    public ExportCommand execute(DfxPrincipal principal, String type, String format, List<ModelObject> values, String sortField, boolean descending, String title, String locale)
            throws CommandException {
        // The type is resolved before any loading, so an unknown type fails here with an
        // unsupported-model-type message, which the catch below does not wrap because it sits
        // outside the try.
        AbstractJdbcDAO dao = getDaoFor(type);
        AdminMetadata model = null;

        try {
            // Load model first so we have names for types

            modelLoader.setDefaultLocale(locale);
            // The model is loaded even when values are passed in, because checkReplaceFieldValues
            // needs the entity types to find boolean attributes.
            modelLoader.execute(principal);
            model = modelLoader.getResults();

            if (null == values) {

                // Entity types come from the loaded model rather than the DAO list, so they are
                // sorted in memory; the DAO calls take ascending as the flag, hence the negation
                // of descending.
                if (type.equals("entity_type")) {
                    values = new ArrayList<ModelObject>();
                    values.addAll(model.getEntityTypes());
                    values = dao.sort(values, sortField, !descending);
                }
                else {
                    // A limit of Integer.MAX_VALUE with offset 0 means every row of the type is
                    // exported, with no paging.
                    values = dao.list(true, 0, Integer.MAX_VALUE, sortField, !descending, locale);
                }
            }
            // Contributor values are always sorted, even when passed in
            if(type.equals("contributor")) {
            	 // The return value of sort is discarded here, so this relies on sort reordering
            	 // the given list in place.
            	 dao.sort(values, sortField, !descending);
            }
            // Row 0 of the returned grid is treated as the header row from here on; every later
            // step skips or relabels index 0 on that assumption.
            String[][] exportValues = dao.asStringArray(values, type, locale, principal.getGroups());

            // Before completing, change boolean values from true/false to Y/N if
            // type is boolean (must load model for this)
            this.checkReplaceFieldValues(exportValues, exportValues[0], type, title, model);

            // The header row stays inside the grid passed as fields, so each exporter must start
            // its data loop at index 1 or render row 0 as headers.
            return execute(principal, type, format, exportValues, exportValues[0], title);
        }
        catch (Throwable th) {
            // Any failure, including a CommandException from loading or sorting, is rewrapped so
            // callers always see the generic export message.
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
        }
    }

    /**
     * Executes the export requested
     * 
     * @param type either 'entity', 'contributor', 'entity_type', 'source_system',
     *            'language', 'audit', 'relationship_type', or 'hierarchy'
     * @param format either 'csv', 'xls', or 'pdf'
     * @param fields an 2D Array of of strings, each inner array represents a row,
     *            and all rows should have the same number of columns
     * @param headers a String Array representing the header column names, must
     *            equal the number of elements in each row
     * @param title A name of the type of entity being exported when type = entity
     *            export or if it was set by a user
     */
    public ExportCommand execute(DfxPrincipal principal, String type, String format, String[][] fields, String[] headers, String title) throws CommandException {
        // State is kept in fields because super.execute runs the work through run(), which takes
        // no arguments; this also makes an instance unsafe to share between concurrent exports.
        this.type = type;
        this.format = format;
        this.fields = fields;
        this.headers = headers;
        this.title = title;
        super.execute(principal);
        return this;
    }

    /**
     * The temp file name ends in the format so the suffix matches the content; it is created
     * before the format check, so an unsupported format leaves an empty temp file behind.
     */
    public void run() throws CommandException {
        try {
            // Generate random filename
            File f = File.createTempFile("mdm", "." + format);

            if (format.equalsIgnoreCase("csv")) {
                this.exportCSV(fields, headers, f);
            }
            else if (format.equalsIgnoreCase("xls")) {
                this.exportXLS(fields, headers, f);
            }
            else if (format.equalsIgnoreCase("pdf")) {
                this.exportPDF(fields, headers, f, title);
            }
            else {
                throw new CommandException(Messages.msgUnsupportedFormat(getDefaultLocale()));
            }

            // filename is set only on success, so getResults returns null or the previous result
            // after a failure.
            filename = f.getCanonicalPath();
        }
        catch (CommandException ce) {
            throw ce;
        }
        catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
        }
    }

    /**
     * Export to CSV File format.
     * 
     * @param fields an 2D Array of of strings, each inner array represents a row,
     *            and all rows should have the same number of columns
     * @param headers a String Array representing the header column names, must
     *            equal the number of elements in each row
     * @param file the file to write to
     */
    private void exportCSV(String[][] fields, String[] headers, File file) throws CommandException {
        CSVWriter writer = null;

        try {

            // Output is always UTF-8 regardless of platform default.
            writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));

            // The headers argument is written in place of fields[0], which the loop below skips,
            // so the first row appears exactly once.
            writer.writeNext(headers);

            for (int i = 1; i < fields.length; i++)
                writer.writeNext(fields[i]);

        }
        catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
        }
        finally {
            try {
                if (null != writer)
                    writer.close();
            }
            catch (IOException ioe) {
            }
        }

    }

    /*
     * Reads the file into a byte array
     */
    public byte[] exportFileAsBytes(String filePath) throws CommandException {
        File file = new File(filePath);
        // The cast to int limits this to files under 2 GB; a single read call is assumed to fill
        // the whole array.
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream inputStream = null;

        try {
            if (file != null) {
                bytes = new byte[(int) file.length()];
                inputStream = new FileInputStream(file);
                inputStream.read(bytes);
            }
            return bytes;

        }
        catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
        }
        finally {
            try {
                if (null != inputStream)
                    inputStream.close();
            }
            catch (IOException ioe) {
            }
        }
    }

    /**
     * Export to Excel File format. Using POI for this.
     * 
     * @param fields an 2D Array of of strings, each inner array represents a row,
     *            and all rows should have the same number of columns
     * @param headers a String Array representing the header column names, must
     *            equal the number of elements in each row
     * @param file the file to write to
     */
    private void exportXLS(String[][] fields, String[] headers, File file) throws CommandException {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);

            Workbook wb = new HSSFWorkbook();

            Sheet sheet = wb.createSheet("export");

            // make the header the freeze pane!
            sheet.createFreezePane(0, 1);

            int rowCount = 0;
            Row row = sheet.createRow(rowCount);
            rowCount++;

            // Add headers
            for (int i = 0; i < headers.length; i++) {
                Cell cell = row.createCell(i);
                cell.setCellValue(headers[i]);
            }

            // Add remaining rows
            for (int i = 1; i < fields.length; i++) {
                row = sheet.createRow(rowCount);
                rowCount++;

                // Columns are bounded by headers.length, so a row shorter than the headers throws
                // and a longer one is cut off.
                for (int j = 0; j < headers.length; j++) {
                    Cell cell = row.createCell(j);
                    cell.setCellValue(fields[i][j]);
                }
            }
            wb.write(out);
        }
        catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
        }
        finally {
            try {
                if (null != out)
                    out.close();
            }
            catch (IOException ioe) {
            }
        }

    }

    /**
     * Export to PDF File format.
     * 
     * @param fields an 2D Array of of strings, each inner array represents a row,
     *            and all rows should have the same number of columns
     * @param headers a String Array representing the header column names, must
     *            equal the number of elements in each row
     * @param file the file to write to
     * @param title A name of the type of entity being exported when type = entity
     *            export or if it was set by a user
     */
    private void exportPDF(String[][] fields, String[] headers, File file, String title) throws CommandException {
        FileOutputStream out = null;
        InputStream xslStream = null;

        try {
            out = new FileOutputStream(file);
            // The stylesheet is loaded relative to this class's package; if it is missing,
            // xslStream is null and the transform fails, which ends as the generic export error.
            xslStream = getClass().getResourceAsStream("OutputGrid.xsl");

            Date date = new Date();
            // Root
            Element rowsElement = new Element("rows");
            rowsElement.setAttribute("as-of", date.toString());
            // A blank title falls back to the type code, e.g. "audit", as the table name.
            rowsElement.setAttribute("tableName", StringUtils.isBlank(title) ? type : title);
            // columnSize tells the stylesheet how many columns to lay out, taken from the headers
            // rather than from any row.
            rowsElement.setAttribute("columnSize", headers.length + "");

            // Unlike CSV and XLS, index 0 is included here so the header row is rendered as the
            // first table row.
            for (int i = 0; i < fields.length; i++) {

                String[] row = fields[i];

                // Rows whose cells are all null or the text "null" are dropped, yet rowNo keeps
                // the original index, so numbering and shading can have gaps.
                if (!isStringArrayEmpty(row)) {

                    Element rowElement = new Element("row");

                    for (int j = 0; j < headers.length; j++) {

                        // if col value is null or the string "null" put &#160; (non-breaking space)
                        if (row[j] == null || row[j].equalsIgnoreCase("null")) {
                            // This is set as element text, not CDATA, so the outputter escapes the
                            // ampersand; the stylesheet must account for that to show a blank
                            // cell.
                            String fieldValue = "&#160;";
                            Element dataElement = new Element("column_");
                            dataElement.setAttribute("column", j + "");
                            dataElement.setText(fieldValue);
                            rowElement.addContent(dataElement);
                        }
                        else {

                            Element dataElement = new Element("column_");
                            String fieldValue = addDefaultZeroWidthSpaceCharacter(fields[i][j]);
                            if (i == 0) {
                                // Only header cells are relabelled, after zero-width spaces were
                                // already inserted.
                                fieldValue = handleColumnNamesWithSpecialCharacters(fieldValue);
                            }

                            // CDATA keeps characters such as & and < literal in the intermediate
                            // XML.
                            CDATA cdata = new CDATA(fieldValue);
                            dataElement.setContent(cdata);
                            dataElement.setAttribute("column", j + "");
                            rowElement.addContent(dataElement);

                        }
                    }
                    rowElement.setAttribute("rowNo", i + "");

                    // Even rows get only evenRowColor and odd rows only oddRowColor, so the
                    // stylesheet must test which attribute is present.
                    if (i % 2 == 0) {
                        rowElement.setAttribute("evenRowColor", "#FFFFFF");
                    }
                    else {
                        rowElement.setAttribute("oddRowColor", "#C0C0C0");
                    }

                    if (rowElement.getContentSize() > 0) {
                        rowsElement.addContent(rowElement);
                    }
                }
            }

            // End of root
            XMLOutputter outputter = new XMLOutputter();

            String xml = outputter.outputString(new Document(rowsElement));

            // Setup fop with stylesheet
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            // The shared static FopFactory is reused for every export; only the user agent and Fop
            // are per call.
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

            Source xsltSource = new StreamSource(xslStream);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            // The listener only logs, so warnings and recoverable errors do not stop the
            // transform; fatal errors still surface as exceptions from newTemplates or transform.
            transformerFactory.setErrorListener(new ErrorListener() {

                @Override
                public void warning(TransformerException exception) throws TransformerException {
                    Logger.getLogger(ExportCommand.this.getClass()).log(Level.WARN, Messages.msgUnableToGenerateExport(getDefaultLocale()), exception);
                    Logger.getLogger(ExportCommand.this.getClass()).log(Level.WARN, Messages.msgUnableToGenerateExport(getDefaultLocale()), exception);
                }

                @Override
                public void fatalError(TransformerException exception) throws TransformerException {
                    Logger.getLogger(ExportCommand.this.getClass()).log(Level.FATAL, exception.getMessageAndLocation());
                    Logger.getLogger(ExportCommand.this.getClass()).log(Level.FATAL, Messages.msgUnableToGenerateExport(getDefaultLocale()), exception);
                }

                @Override
                public void error(TransformerException exception) throws TransformerException {
                    Logger.getLogger(ExportCommand.this.getClass()).log(Level.ERROR, exception.getMessageAndLocation());
                    Logger.getLogger(ExportCommand.this.getClass()).log(Level.ERROR, Messages.msgUnableToGenerateExport(getDefaultLocale()), exception);
                }
            });

            Templates cachedXSLT = transformerFactory.newTemplates(xsltSource);

            Transformer transformer = cachedXSLT.newTransformer();
            transformer.setOutputProperty("encoding", "UTF-8");

            transformer.transform(new StreamSource(new StringReader(xml)), new SAXResult(fop.getDefaultHandler()));

            // The stream is flushed here and closed in finally, so the PDF is complete only when
            // no exception was thrown.
            out.flush();
        }
        catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToGenerateExport(getDefaultLocale()), th);
        }
        finally {
            try {
                if (null != out)
                    out.close();
            }
            catch (IOException ioe) {
            }

            try {
                if (null != xslStream)
                    xslStream.close();
            }
            catch (IOException ioe) {
            }
        }

    }

    public String getResults() throws CommandException {
        return filename;
    }

    public byte[] getResultsAsBytes() throws CommandException {
        // Reads the temp file from the last successful run; with no successful run filename is
        // null and File construction fails.
        return this.exportFileAsBytes(filename);
    }

    /**
     * Inserts zero-width spaces (U+200B) into the value so that long values
     * can be wrapped in the PDF output.
     */
    private static String addDefaultZeroWidthSpaceCharacter(String fieldValue) {
        // trim() never returns null, so only the empty string returns early; a null value throws,
        // which the PDF caller avoids by checking null first.
        if (fieldValue.trim() == null || fieldValue.length() == 0)
            return fieldValue;

        fieldValue = fieldValue.replaceAll("@", "@\u200B");
        fieldValue = fieldValue.replaceAll("-", "-\u200B");
        // Both arguments are regexes, so the dot and backslash are escaped; "\\." in the
        // replacement yields a plain dot.
        fieldValue = fieldValue.replaceAll("\\.", "\\.\u200B");
        fieldValue = fieldValue.replaceAll("\\\\", "\\\\\u200B");
        // The interval is 1 for even lengths and 2 for odd lengths; the round call has no effect
        // on an int.
        fieldValue = interleaveZeroWidthSpaceCharacter(fieldValue, Math.round(fieldValue.length() % 2) + 1);
        return fieldValue;
    }

    private static String interleaveZeroWidthSpaceCharacter(String fieldValue, int interval) {
        // Any value that already has a break point, including the spaces just added after @, -, .
        // or \, is returned unchanged, so only unbroken tokens are interleaved.
        if (fieldValue.contains("@") || fieldValue.contains("-") || fieldValue.contains(".") || fieldValue.contains("\\") || fieldValue.contains(" ") || fieldValue.contains("\u200B")) {
            return fieldValue;
        }
        else {
            // Capacity example: length 7, interval 2 gives 7 + 3 = 10, one space after each pair
            // except the last group.
            StringBuilder builder = new StringBuilder(fieldValue.length() + (fieldValue.length() - 1) / interval);
            char[] array = fieldValue.toCharArray();
            for (int i = 0; i < array.length; i += interval) {
                int span = i + interval;
                for (int j = i; j < Math.min(span, array.length); j++)
                    builder.append(array[j]);
                // No space follows the final group, so the value never ends with U+200B.
                if (span < array.length)
                    builder.append('\u200b');
            }
            return builder.toString();
        }
    }

    private String handleColumnNamesWithSpecialCharacters(String fieldName) {
        // Underscores become a space plus a zero-width space so long field names can wrap in the
        // PDF header.
        fieldName = fieldName.replace("_", " \u200B");
        fieldName = fieldName.replace("#", "number");
        fieldName = fieldName.replace("%", "percent");

        return fieldName;
    }

    private static boolean isStringArrayEmpty(String[] array) {

        if (array == null || array.length == 0)
            return true;

        for (String s : array)
            if (s != null && !s.equalsIgnoreCase("null"))
                return false;

        return true;
    }

    /**
     * This private method will return the correct dao based on the type specific
     * type
     * passed in. Right now this is a simple mapping.
     */
    private AbstractJdbcDAO getDaoFor(String type) throws CommandException {
        // Contributor exports share the entity DAO; they differ only in the type passed on and the
        // forced sort.
        if ("entity".equalsIgnoreCase(type) || "contributor".equalsIgnoreCase(type))
            return entityDao;
        else if ("entity_type".equalsIgnoreCase(type))
            return entityTypeDao;
        else if ("source_system".equalsIgnoreCase(type))
            return sourceSystemDao;
        else if ("language".equalsIgnoreCase(type))
            return languageDao;
        else if ("audit".equalsIgnoreCase(type))
            return auditDao;
        else if ("relationship_type".equalsIgnoreCase(type))
            return relationshipTypeDao;
        else if ("hierarchy".equalsIgnoreCase(type))
            return hierarchyDao;
        else
            throw new CommandException(Messages.msgUnsupportedModelType(type, getDefaultLocale()));

    }

    private EntityType getEntityTypeByType(String type, List<EntityType> entityTypes) {
        for (EntityType entityType : entityTypes) {
            // Matches on the type code with a case-sensitive equals; for entity exports the title
            // must equal this code or no boolean mapping happens.
            if (entityType.getType().equals(type))
                return entityType;
        }

        return null;
    }

    private void checkReplaceFieldValues(String[][] exportValues, String[] headers, String type, String title, AdminMetadata model) {
        if (null == model) {
            // return with no change
            return;
        }

        EntityType entityType = null;
        if (type.equals("entity")) {
            entityType = getEntityTypeByType(title, model.getEntityTypes());
        }

        // Starts at 1 so the header row is never converted.
        for (int i = 1; i < exportValues.length; i++) {
            String[] row = exportValues[i];

            if (!isStringArrayEmpty(row)) {

                for (int j = 0; j < headers.length; j++) {
                    // values holding the string "null" are left unchanged
                    if (row[j] != null && !StringUtils.equalsIgnoreCase(row[j].trim(), "null")) {

                        String fieldValue = exportValues[i][j];
                        String header = headers[j];

                        if (null != entityType) {
                            for (AttributeType attr : entityType.getAttributes()) {
                                // Columns are matched to attributes by label, ignoring case, so
                                // renamed or duplicate labels change which columns get Y/N.
                                if (StringUtils.equalsIgnoreCase(attr.getLabel(), header)) {

                                    if (FieldType.fromDataType(attr.getDataTypeId()).equals(FieldType.BOOLEAN)) {
                                        // Only exact true/false text becomes Y/N; other values in
                                        // boolean columns are left as they are.
                                        if (StringUtils.equalsIgnoreCase(fieldValue, "true")) {
                                            exportValues[i][j] = "Y";
                                        }
                                        else if (StringUtils.equalsIgnoreCase(fieldValue, "false")) {
                                            exportValues[i][j] = "N";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Data access mutators.
     */
    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }
    
    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }
    
    
    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }
    
    
    public void setLanguageDao(LanguageDAO languageDao) {
        this.languageDao = languageDao;
    }
    
    
    public void setAuditDao(AuditDAO auditDao) {
        this.auditDao = auditDao;
    }
    
    
    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }
    
    
    public void setHierarchyDao(HierarchyDAO hierarchyDao) {
        this.hierarchyDao = hierarchyDao;
    }
    

    public void setLoadAdminModelCommand(LoadAdminModelCommand command) {
        this.modelLoader = command;
    }
}
