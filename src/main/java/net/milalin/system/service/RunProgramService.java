/*
 * Runs an external program given by the prog_path parameter and waits for it on each execution.
 * executeProgram starts the process and keeps it in a field, monitor drains its standard output
 * and waits for exit, and close destroys the process if one was started. Subclasses can chain work
 * after super.execute(), since it returns only after the program ends.
 */
package net.milalin.system.service;

import java.io.IOException;
import java.io.InputStream;

import net.milalin.service.IpsayService;

public class RunProgramService extends IpsayService {
	
	private static final String PARA_PROG_PATH = "prog_path";
	
	/**
	 * Read once from the parameters and cached; a missing parameter stays null and is looked up
	 * again on the next call.
	 */
	protected String progPath;
	
	private Process process;
	
	@Override
	protected void execute() {
		executeProgram();
		monitor();
	}

	@Override
	protected void close() {
		if( process != null ) {
			process.destroy();
		}
	}
	protected void executeProgram() {
		String programPath = getProgramPath();
		if( programPath == null || programPath.isEmpty() ) {
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		if( runtime != null ) {
			try{
		    	// The single-string exec splits the path on whitespace, so arguments can be given
		    	// in the same parameter.
		    	process = runtime.exec(programPath);
		    }
		    catch(IOException e) {
		    	StringBuilder error = new StringBuilder();
		    	error.append(getHost().getLocaleManager().getString("message.error.exec"));
		    	error.append("[");
		    	error.append(programPath);
		    	error.append("]").append(" - ");
		    	if( e!= null ) {
		    		error.append(e.getMessage());
		    	}
		    	getHost().backgroundMessage(4, error.toString(), 1);
		    }
		}
	}
	/**
	 * Reads standard output one byte at a time until end of stream, then waits for the process.
	 * This is how execute waits for the program to finish.
	 */
	private void monitor() {
		if( process == null ) {
			return;
		}
		//检查process运行情况
		 InputStream is = process.getInputStream();
		 byte[] bytes = new byte[1];
		 try {
			 while( (is.read(bytes, 0, 1)) > 0 ) {
				 // output is discarded
			 }
			 process.waitFor();
		 }
		 catch(IOException e) {
			 StringBuilder error = new StringBuilder();
			 error.append("IOException when read is - ");
			 if( e != null ) {
				 error.append(e.getMessage());
			 }
			 getHost().backgroundMessage(4, error.toString(), 1);
		 }
		 catch(InterruptedException e) {
			 StringBuilder error = new StringBuilder();
			 error.append("Sleep exception - ");
			 if( e != null ) {
				 error.append(e.getMessage());
			 }
			 getHost().backgroundMessage(4, error.toString(), 1);
			 // The interrupt flag is restored so that callers such as subclasses can see the
			 // interruption.
			 Thread.currentThread().interrupt();
		 }
	}

	public String getProgramPath() {
		if( progPath == null ) {
			progPath = getParameter(PARA_PROG_PATH);
		}
		return progPath;
	}
	
	protected Process getProcess() {
		return process;
	}
}
