/*
 * Lists the supported output formats, pairing each file extension with the factory that creates
 * its writer.
 */
package umich.ms.ims.out.api;

import umich.ms.ims.out.impl.MgfGroupingWriter;

public enum OutputType {
	MGF("mgf", new MgfGroupingWriter.Factory()),
	;
	
	public final String extension;
	public final transient IGroupperOutputFactory outputFactory;
	
	private OutputType(String extension, IGroupperOutputFactory outputFactory) {
		this.extension = extension;
		this.outputFactory = outputFactory;
	}
}
