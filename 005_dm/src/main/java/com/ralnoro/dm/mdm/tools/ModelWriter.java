package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AdminMetadata;

import java.io.IOException;

/**
 * Provides support for writing a model to an XML document.
 */
public interface ModelWriter {

	/**
	 * Writes <code>adminMetadata</code> to a file as an XML document. The file 
	 * is written to the directory provided by <code>directory</code>.
	 * 
	 * @param adminMetadata
	 *            provides the metadata to write to a file.
	 * @param directory
	 *            provides the directory where the XML document is written.
	 * @return the name of the XML document.
	 * @throws IOException
	 *             if the file cannot be written to the specified directory.
	 */
	public String writeToXML(AdminMetadata adminMetadata, String directory) throws IOException;

	/**
	 * Returns the name of the XML document to which the writer writes.
	 * 
	 * @return the name of the XML document or <code>null</code> if no 
	 * document has been written.
	 */
	public String getFileName();
}
