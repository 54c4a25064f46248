package com.ralnoro.dm.common.testfixtures;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.XmlMappingException;

/**
 * Handles the process of comparing our test data with known results. Writes any out to formatted files in Bench, Output, Diff
 * directory structure to allow for testing.
 */
public class BenchUtils
{
    public static final String DIFF_DIRECTORY_NAME = "Diff";
    public static final String OUTPUT_DIRECTORY_NAME = "Output";
    public static final String BENCH_DIRECTORY_NAME = "Bench";
    public static final String DATA_DIRECTORY_NAME = "Data";

    public static final String BENCH_FILE_EXTENSION = ".bench.txt";
    public static final String DIFF_FILE_EXTENSION = ".diff";
    public static final String OUTPUT_FILE_EXTENSION = ".output.txt";

    public static final String BENCH_XML_EXTENSION = ".bench.xml";
    public static final String DIFF_XML_EXTENSION = ".xml.diff";
    public static final String OUTPUT_XML_EXTENSION = ".output.xml";

    Logger _logger = LoggerFactory.getLogger(getClass());

    /**
     * Rules are applied in list order, before bench text and output text are compared.
     */
    List<String> _substitutionRules = new ArrayList<String>();

    /**
     * Gets the list of text substitution rules to apply.
     * 
     * @return the list of substitution rules. Those rules are applied before the actual compare
     *         operation is performed.
     */
    public List<String> getSubstitutionRules()
    {
        return _substitutionRules;
    }

    /**
     * Sets the list of substitution rules to apply on input data.
     * 
     * @param substitutionRules - The substitution rules. Each entry in this list should only consists of 3 parts: the
     *        delimiter, the search pattern, and the replacement text. For instance: "/(d+)/X/" where "/" is the expression delimiter,
     *        "d+" is the search pattern, and "X" is the replacement pattern (which would replace numbers by the char "X" <br>
     *        The delimiter may be any non-word character.
     */
    public void setSubstitutionRules(List<String> substitutionRules)
    {
        _substitutionRules = substitutionRules;
    }

    /**
     * Looks for a file with the specified name in the "Data" resource directory of the class loader of a specified class, falling
     * back to a "Data" directory under the code source location of that class.
     * 
     * @param clazz - the class whose class loader and code source location are used to find the "Data" directory
     * @param filename - the name of the file to be found in the "Data" subdirectory
     * @return - returns the full path to the file to be found in the "Data" subdirectory
     */
    public String getDataFileNameWPath(Class<?> clazz, String filename) 
    {
        if (Strings.isNullOrEmpty(filename))
        {
            return filename;
        }
        // The data file is looked up on the classpath first. If it is absent, the path is built
        // under the class's code source location, so it may point to a file that does not exist.
        URL location = clazz.getClassLoader().getResource(DATA_DIRECTORY_NAME + "//" + filename );
        if (null == location)
        {
            return getFilenameWPath(clazz, DATA_DIRECTORY_NAME, filename);
        }
        else 
        {
            return location.getFile();
        }
    }

    public String getFilenameWPath(Class<?> clazz, String directory, String filename) 
    {
        String returnValue = null;
        
        // A null or empty filename is returned unchanged, with no lookup.
        if (Strings.isNullOrEmpty(filename))
        {
            return filename;
        }
        URL location = clazz.getClassLoader().getResource(directory + "//" + filename );
        if (null == location)
        {
            // Not found as a resource: build the path under the code source location of the class
            URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
            String ps = System.getProperty("file.separator");
            returnValue = url.getFile() + ps + directory + ps + filename;
            return returnValue;
        }

        return location.getFile();
     }

    /**
     * Gets the full name of a benchmarking file, given the name of the specified object and the of the specified method.
     * 
     * @param clazz - the test for which to extract a bench
     * @param methodName - the name of the method from which the compare result(s) will be extracted.
     * a name that corresponds to the current test.
     * @return the name of the bench to compare the output with.
     */
    public String getBenchFileNameWPath(Class<?> clazz, String methodName)
    {
        return getFilenameWPath(clazz, BENCH_DIRECTORY_NAME, getFilenameWClassAndMethod(clazz, methodName) + BENCH_FILE_EXTENSION);
    }

    protected String getFilenameWClassAndMethod(Class<?> clazz, String filename)
    {
        // Files are keyed as fully.qualified.ClassName_method, for example
        // com.x.FooTest_testBar.bench.txt.
        return clazz.getName() + "_" + filename;
    }

    /**
     * Gets the file name to use for writing the diff between bench file and the current output.
     * 
     * @param clazz - the test for which to extract a diff
     * @param methodName - method name to use when writing Diff log file 
     * @return the name of the file which will contain the diff file.
     */
    public String getDiffFileNameWPath(Class<?> clazz, String methodName)
    {
        return getFilenameWPath(clazz, DIFF_DIRECTORY_NAME, getFilenameWClassAndMethod(clazz, methodName) + DIFF_FILE_EXTENSION);
    }
    /**
     * Gets the file name to use for writing the test results to a file.
     * 
     * @param clazz - the test for which to extract output 
     * @param methodName - method name to use when writing out Output log file 
     * @return the name of the file which will contain the results from the test.
     */
    public String getOutputFileNameWPath(Class<?> clazz, String methodName)
    {
        return getFilenameWPath(clazz, OUTPUT_DIRECTORY_NAME, getFilenameWClassAndMethod(clazz, methodName) + OUTPUT_FILE_EXTENSION);
    }

    String getBenchXMLFileNameWPath(Class<?> clazz, String methodName)
    {
        return getFilenameWPath(clazz, BENCH_DIRECTORY_NAME, getFilenameWClassAndMethod(clazz, methodName) + BENCH_XML_EXTENSION);
     }

    String getDiffXMLFileNameWPath(Class<?> clazz, String methodName)
    {
        return getFilenameWPath(clazz, DIFF_DIRECTORY_NAME, getFilenameWClassAndMethod(clazz, methodName) + DIFF_XML_EXTENSION);     }

    String getOutputXMLFileNameWPath(Class<?> clazz, String methodName)
    {
        return getFilenameWPath(clazz, OUTPUT_DIRECTORY_NAME, getFilenameWClassAndMethod(clazz, methodName) + OUTPUT_XML_EXTENSION);
    }

    /**
     * Compare the given data with known good output. NOTE: lines with only spaces are still compared as is.
     * 
     * @param clazz - class under test
     * @param testName - name of the test that we are benching.
     * @param newOutput - the string that we want to compare to know output.
     * @return - true if data matches, false otherwise
     */
    public boolean bench(Class<?> clazz, String testName, String newOutput)
    {
        return bench(clazz, testName, newOutput, false);
    }

    /**
     * Compare the given data with known good output.
     * 
     * @param clazz - class under test
     * @param testName - name of the test that we are benching.
     * @param newOutput - the string that we want to compare to know output.
     * @param ignoreNewline - whether to ignore lines and compare token only until the end of output.
     * @return - true if data matches, false otherwise
     */
    public boolean bench(Class<?> clazz, String testName, String newOutput, boolean ignoreNewline)
    {
        boolean returnValue = true;
        
        String benchFilename = getBenchFileNameWPath(clazz, testName);
        String outputFilename = getOutputFileNameWPath(clazz, testName);
        
        // With no bench file, the new output is still written to the Output directory so it can be
        // copied in as the bench, and the test fails.
        if(!benchFileExists(benchFilename)) {
            _logger.error("Bench file not found: " + benchFilename);
            // Write out the new output of the test to the file system
            writeStringToFile(outputFilename, newOutput);
            return false;
            
        }
        // A read error gives an empty string, so the comparison runs against empty text and does
        // not throw.
        String bench = readStringfromFile(benchFilename);
        String diffFilename = getDiffFileNameWPath(clazz, testName);
        returnValue = benchOutput(bench, newOutput, diffFilename, outputFilename, ignoreNewline);
                
        return returnValue;
    }

    /**
     * Runs the diff between inBench and inData.
     * 
     * @param inBench - Bench data.
     * @param inData - new data
     * @param diffFilename - the location of the diff output file 
     * @param outputFilename - name of the file for test output. 
     * 
     * @return true if files are the same or false otherwise.
     */
    public boolean benchOutput(String inBench, String inData, String diffFilename, String outputFilename)
    {
        return benchOutput(inBench, inData, diffFilename, outputFilename, false);
    }

    /**
     * Runs the diff between inBench and inData.
     * 
     * @param inBench - Bench data.
     * @param inData - new data
     * @param diffFilename - location of the diff output file.
     * @param outputFilename - name of the file for test output.
     * @param ignoreNewline - whether to ignore lines or compare tokens until the end of output.
     * @return true if files are the same or false otherwise.
     */
    public boolean benchOutput(String inBench, String inData, String diffFilename, String outputFilename, boolean ignoreNewline)
    {
        boolean returnValue = true;
        // Substitution is applied to both sides in the same way, so volatile text such as numbers
        // is masked identically before the diff.
        String bench = performSubstitution(inBench, getSubstitutionRules().toArray(new String[0]));
        String data = performSubstitution(inData, getSubstitutionRules().toArray(new String[0]));

        // We always use the diff with line breaks and we use a special regex when we ignore
        // the newlines.
        String divider;
        if(ignoreNewline)
        {
            // Splits on runs of line breaks, so blank lines and CRLF versus LF make no difference
            // to the comparison.
            divider = "[\\r\\n]+";
        }
        else
        {
            // The zero-width lookbehind splits after each \n and keeps it on the line. Line-ending
            // differences and a missing final newline then show up as changes.
            divider = "(?<=\\n)";
        }

        String[] bsplit = bench.split(divider);
        String[] osplit = data.split(divider);

        DiffPrint.UnifiedPrint printer = new DiffPrint.UnifiedPrint(bsplit, osplit);

        StringWriter diffWriter = new StringWriter();

        printer.setOutput(diffWriter);

        Diff diff = new Diff(bsplit, osplit);
        Diff.change script = diff.diff_2(false);

        printer.print_script(script);

        String diffOutput = diffWriter.toString();

        // Any non-empty unified diff counts as a failure. The diff is written, and so is the
        // substituted output, not the raw data.
        if(!Strings.isNullOrEmpty(diffOutput))
        {
            _logger.error("Bench diff output:\n" + diffOutput);
            returnValue = false;

            writeStringToFile(diffFilename, diffOutput);
            writeStringToFile(outputFilename, data);
            _logger.error("Wrote Diff to filename: " + diffFilename);
        }

        return returnValue;
    }

    public String performSubstitution(String source, String[] expressions)
    {
        // Rule syntax is <d>pattern<d>replacement<d>, where <d> is any one non-word character that
        // is repeated, as in "/\d+/X/". DOTALL lets patterns and replacements span lines, and the
        // lazy groups split at the first repeated delimiter.
        Pattern splitPat = Pattern.compile("(\\W)(.*?)\\1(.*?)\\1", Pattern.DOTALL);
        for(String expression : expressions)
        {
            Matcher matcher = splitPat.matcher(expression);
            if(!matcher.matches())
                throw new IllegalArgumentException("The expression '" + expression + "' does not match the expression syntax.");
            String patternString = matcher.group(2);
            String replacementString = matcher.group(3);
            // replaceAll applies regex semantics to both parts, so $1-style group references work
            // in the replacement, and a literal $ or \ must be escaped.
            source = source.replaceAll(patternString, replacementString);
        }
        return source;
    }
    
     public boolean benchFileExists(String filename)
     {
         boolean returnValue = false;
         File bFile = new File(filename);
         returnValue = bFile.exists();

         return returnValue;
     }

    public String readStringfromFile(String filename)
    {
        String contents = "";
        try
        {
            FileInputStream fisTargetFile = new FileInputStream(new File(filename));
            // The file is read as UTF-8. The stream is not closed here, and any failure is only
            // logged and gives "".
            contents = IOUtils.toString(fisTargetFile, "UTF-8");
        }
        catch (FileNotFoundException ex)
        {
            _logger.error(ex.getLocalizedMessage(), ex);
        }
        catch (IOException ex)
        {
            _logger.error(ex.getLocalizedMessage(), ex);
        }

        return contents;
    }

    public void writeStringToFile(String filename, String content)
    {
        FileOutputStream fop = null;
        File file;

        try
        {
            file = new File(filename);
            if (!file.exists()) {

                String parentPath = file.getParent();
                File parentDir = new File(parentPath);
                if (!parentDir.exists()) {
                    // mkdir creates only one missing level, so a deeper missing path makes the
                    // write below fail, which is only logged.
                    parentDir.mkdir();
                }

                file.createNewFile();
            }
            fop = new FileOutputStream(file);

            // get the content in bytes
            byte[] contentInBytes = content.getBytes(Charset.forName("UTF-8"));

            fop.write(contentInBytes);
            fop.flush();

        }
        catch (FileNotFoundException ex)
        {
            _logger.error(ex.getLocalizedMessage(), ex);
        }
        catch (XmlMappingException ex)
        {
            _logger.error(ex.getLocalizedMessage(), ex);
        }
        catch (IOException ex)
        {
            _logger.error(ex.getLocalizedMessage(), ex);
        }
        finally
        {
            try
            {
                if (fop != null)
                {
                    fop.close();
                }
            }
            catch (IOException ex) {}
        }
    }

}
