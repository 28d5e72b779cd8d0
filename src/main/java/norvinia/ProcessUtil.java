/*
 * Launches external commands through Runtime.exec and can forward console lines to their standard
 * input. It pumps their output and error streams into a ProcessOutput callback while polling for
 * exit, then returns the exit code. It also lists processes by parsing ps or tasklist output and
 * kills them by name. The many execute and start overloads differ only in defaults, and all of
 * them funnel into executeCommand, then startCommand, then createParameters.
 */
package norvinia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessUtil
{
	
	/**
	 * Echoes child output to the matching console stream, first collapsing the doubled carriage
	 * return in "\r\r\n" to a plain "\r\n".
	 */
	public static class SimpleProcessOutput implements ProcessOutput
	{

		@Override
		public void output(String message, boolean stdErr)
		{
		
			String msg = message.replace("\r\r\n", "\r\n");
			if(stdErr)
			{
				System.err.print(msg);
			}
			else
			{
				System.out.print(msg);
			}
		}
		
	}
	
	public interface ProcessOutput
	{
		
		public void output(String message, boolean stdErr);
	}
	
	/**
	 * Gathers stdout and stderr text into one buffer in the order output is called, ignoring which
	 * stream it came from; toString returns everything received so far.
	 */
	public static class FullProcessOutput implements ProcessOutput
	{
		
		private StringBuilder messageStringBuilder = new StringBuilder();

		@Override
		public void output(String message, boolean stdErr)
		{
		
			messageStringBuilder.append(message);
		}

		@Override
		public String toString()
		{
			
			return messageStringBuilder.toString();
		}
	}
	
    /**
     * Only LOW and HIGH change how a process is launched; NORMAL takes the plain exec path.
     */
    public enum Priority
    {
        LOW, NORMAL, HIGH;
    }

	public static Process startCommand(String executable, ProcessUtil.Priority prio)
	{
		
		return startCommand(executable, prio, (String[])null);
	}
	
    public static Process startCommand(String executable, ProcessUtil.Priority prio, String... parameters)
    {
        
        // Raised or lowered priority relies on the Windows start command, so any level other than
        // NORMAL throws on other systems.
        if (!Util.isWindowsOS() && prio != ProcessUtil.Priority.NORMAL)
        {
            throw new RuntimeException("Not supported");
        }
        else if (prio == ProcessUtil.Priority.NORMAL)
        {
            return startCommand(executable, parameters);
        }
        else
        {
	        // Builds cmd.exe /c start /<level> executable params. For LOW with "app.exe" and "-v",
	        // that is cmd.exe /c start /LOW app.exe -v.
	        List<String> newParameters = new ArrayList<String>();
	        newParameters.add("/c");
	        newParameters.add("start");
	        switch (prio)
	        {
	            case LOW : newParameters.add("/LOW"); break;
	            case NORMAL : newParameters.add("/NORMAL"); break;
	            case HIGH : newParameters.add("/HIGH"); break;
	            default : throw new RuntimeException("Unknown priority "+prio);
	        }
	        newParameters.add(executable);
	        if(parameters != null)
	        {
	            for(int i=0;i<parameters.length;i++)
	            {
	                if(parameters[i]==null)
	                {
	                    throw new NullPointerException("Parameter "+i+" is null. "+Arrays.toString(parameters));
	                }
	                newParameters.add(parameters[i]);
	            }
	        }
	        String command = "cmd.exe";
	        return startCommand(command, newParameters.toArray(new String[newParameters.size()]));
        }
        
    }
	
	public static Process startCommand(String executable)
	{
		
		return startCommand(executable, (String[])null);
	}
	
	public static Process startCommand(String executable, String... parameters)
	{
		
		return startCommand(executable, true, null, parameters);
	}
	
	public static Process startCommand(String executable, boolean exceptionOnException, File directory, String... parameters)
	{
		
		return startCommand(executable, exceptionOnException, null, directory, parameters);
	}
	
	/**
	 * A null environment or directory makes Runtime.exec use the current process's environment and
	 * working directory. With exceptionOnException false, a launch failure prints its stack trace
	 * and returns null instead of throwing.
	 */
	public static Process startCommand(String executable, boolean exceptionOnException, String[] environment, File directory, String... parameters)
	{
		
	    try
	    {
    		String[] params = createParameters(executable, parameters);
    		return Runtime.getRuntime().exec(params, environment, directory);
	    }
	    catch (Exception e)
	    {
	        if (exceptionOnException)
	        {
	            throw new RuntimeException(e);
	        }
	        else
	        {
	            e.printStackTrace();
	        }
	    }
		return null;
	}
	
	/**
	 * Puts the executable first and the parameters after it, the array form Runtime.exec takes. A
	 * null parameter throws NullPointerException naming its index and the whole array.
	 */
	private static String[] createParameters(String executable, String... parameters)
	{
		
		List<String> newParameters = new ArrayList<String>();
		newParameters.add(executable);
		if(parameters != null)
		{
			for(int i=0;i<parameters.length;i++)
			{
				if(parameters[i]==null)
				{
					throw new NullPointerException("Parameter "+i+" is null. "+Arrays.toString(parameters));
				}
				newParameters.add(parameters[i]);
			}
		}
		return newParameters.toArray(new String[newParameters.size()]);
	}

	public static int executeCommandNoInputNoOutput(String executable)
	{
		
		return executeCommandNoInput(executable, null, (String[])null);
	}
	
	public static int executeCommandNoInputNoOutput(String executable, String... parameters)
	{
		
		return executeCommandNoInput(executable, null, parameters);
	}
	
    public static int executeCommandNoInputNoOutput(String executable, File directory, String... parameters)
    {
        
        return executeCommandNoInput(executable, null, directory, parameters);
    }
	
	public static int executeCommandNoInputStdOutput(String executable)
	{
		
		return executeCommandNoInput(executable, new SimpleProcessOutput(), (String[])null);
	}
	
	public static int executeCommandNoInputStdOutput(String executable, String... parameters)
	{
		
		return executeCommandNoInput(executable, new SimpleProcessOutput(), parameters);
	}
	
    public static int executeCommandNoInputStdOutput(String executable, File directory, String... parameters)
    {
        
        return executeCommand(executable, false, new SimpleProcessOutput(), directory, parameters);
    }
	
	public static int executeCommandStdInputNoOutput(String executable)
	{
		
		return executeCommand(executable, true, null, null, (String[])null);
	}
	
	public static int executeCommandStdInputNoOutput(String executable, String... parameters)
	{
		
		return executeCommand(executable, true, null, null, parameters);
	}
	
    public static int executeCommandStdInputNoOutput(String executable, File directory, String... parameters)
    {
        
        return executeCommand(executable, true, null, directory, parameters);
    }
	
	public static int executeCommandStdInputStdOutput(String executable)
	{
		
		return executeCommand(executable, true, new SimpleProcessOutput(), null, (String[])null);
	}
	
	public static int executeCommandStdInputStdOutput(String executable, String... parameters)
	{
		
		return executeCommand(executable, true, new SimpleProcessOutput(), null, parameters);
	}
	
    public static int executeCommandStdInputStdOutput(String executable, File directory, String... parameters)
    {
        
        return executeCommand(executable, true, new SimpleProcessOutput(), directory, parameters);
    }
	
	public static int executeCommandStdInput(String executable, ProcessOutput processOutput)
	{
		
		return executeCommandStdInput(executable, processOutput, (String[])null);
	}
	
    public static int executeCommandStdInput(String executable, ProcessOutput processOutput, String... parameters)
    {
        
        return executeCommand(executable, true, processOutput, null, parameters);
    }

    public static int executeCommandStdInput(String executable, ProcessOutput processOutput, File directory, String... parameters)
    {
        
        return executeCommand(executable, true, processOutput, directory, parameters);
    }
	
    public static int executeCommandNoInput(String executable, ProcessOutput processOutput)
    {
        
        return executeCommandNoInput(executable, processOutput, (String[])null);
    }
    
    public static int executeCommandNoInput(String executable, ProcessOutput processOutput, String... parameters)
    {
        
        return executeCommand(executable, false, processOutput, null, parameters);
    }
    
    public static int executeCommandNoInput(String executable, ProcessOutput processOutput, File directory, String... parameters)
    {
        
        return executeCommand(executable, false, processOutput, directory, parameters);
    }
    
    /**
     * Launches with exceptions enabled, so proc is never null here. Input forwarding runs on its
     * own thread while this thread blocks reading output until exit, and the exit code is
     * returned.
     */
    private static int executeCommand(String executable, boolean stdInput, ProcessOutput processOutput, File dir, String... parameters)
    {
        
        Process proc = startCommand(executable, true, dir, parameters);
        if(stdInput)
        {
        	attachStdInput(proc);
        }
        return attachOutputAndWaitForExit(proc, processOutput);
    }

	/**
	 * Starts a thread that forwards console lines to the child's standard input until the child
	 * exits. If System.in.available() throws, it prints a notice and attaches nothing.
	 */
	public static void attachStdInput(final Process proc)
	{
		
		try
		{
			System.in.available();
		}
		catch(Exception e)
		{
			System.out.println("Unable to attach standard input ("+e.getMessage()+")");
			return;
		}
		new MyThread("Standard input read thread")
		{
			@Override
			public void run()
			{
				
				try(OutputStream procOutput = proc.getOutputStream())
				{
					while(true)
					{
						String message;
						// Locking on the class means that when several children are attached at
						// once, only one thread waits for and reads a console line at a time.
						synchronized (ProcessUtil.class)
						{
							// Polls instead of blocking in a read, so the thread can notice the
							// child exiting while no input is pending.
							while((System.in.available() == 0) && isProcessRunning(proc))
							{
								Util.sleep(100);
							}
							if(!isProcessRunning(proc))
							{
								return;
							}
							message = Util.readLineFromStdIn();
						}
						// A line read after the child has exited is dropped rather than written to
						// its input.
						if(!isProcessRunning(proc))
						{
							return;
						}
						procOutput.write(message.getBytes());
						// The line ends with CR LF on Windows and LF elsewhere, and flushing sends
						// it to the child at once. Leaving the try block closes the child's
						// standard input.
						if(Util.isWindowsOS())
						{
							procOutput.write(13);
						}
						procOutput.write(10);
						
						procOutput.flush();
					}
				}
				catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
    	}.start();
	}
	
	public static void attachStdOutput(final Process proc)
	{
		
		attachOutput(proc, new SimpleProcessOutput());
	}
	
	public static void attachOutput(final Process proc, final ProcessOutput processOutput)
	{
		
		attachOutput(proc, false, processOutput);
	}

	/**
	 * Runs attachOutputAndWaitForExit on a new thread so the caller does not block, and the exit
	 * code it returns is discarded. The thread is made daemon only when asked.
	 */
	public static void attachOutput(final Process proc, boolean daemon, final ProcessOutput processOutput)
	{
		
		MyThread readThread = new MyThread("Standard output write thread")
		{
			@Override
			public void run()
			{
				
				attachOutputAndWaitForExit(proc, processOutput);
			}
		};
		if(daemon)
		{
			readThread.setDaemon(daemon);
		}
		readThread.start();
	}
	
	public static int attachOutputAndWaitForExit(final Process proc, final ProcessOutput processOutput)
	{
		
		if(proc == null)
		{
			throw new IllegalArgumentException("process == null");
		}
		
		String charSetName = System.getProperty("file.encoding");
		// The encoding is fixed per platform, Cp1252 on Windows and UTF-8 elsewhere, so the
		// file.encoding value read above is always replaced.
		if(Util.isWindowsOS())
		{
			charSetName = "Cp1252";
		}
		else
		{
			charSetName = "UTF-8";
		}
		
		try
		{
			InputStream procOutput = proc.getInputStream();
			InputStream procError = proc.getErrorStream();
			
			boolean procRunning = true;
			int exitCode = -1;
			// Each pass drains whatever both streams hold without blocking, then probes exitValue.
			// IllegalThreadStateException means the child is still running, so the loop sleeps and
			// tries again. After exit the loop continues until both streams report no available
			// bytes, so output written just before exit is still delivered.
			do
			{
				readBytesFromStream(procOutput, charSetName, processOutput, false);
				readBytesFromStream(procError, charSetName, processOutput, true);
				try
				{
					exitCode = proc.exitValue();
					procRunning = false;
				}
				catch(IllegalThreadStateException e)
				{
					Util.sleep(100);
				}
			} while(procRunning || (procOutput.available() > 0) || (procError.available() > 0));
			
			procOutput.close();
			procError.close();
			return exitCode;
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads only while available() reports bytes, so it never blocks. Each chunk of up to 1000
	 * bytes is decoded with the given charset and passed to processOutput. With a null
	 * processOutput the bytes are still read and discarded, which keeps the child's pipe draining.
	 */
	private static void readBytesFromStream(InputStream outputStream, String charSetName, ProcessOutput processOutput, boolean error)
	{
		
		try
		{
			while(outputStream.available() > 0)
			{
				byte[] bytes = new byte[1000];
				int len = outputStream.read(bytes);
				if(len == -1) // EOF
				{
					break;
				}
				else if(len == 0)
				{
					// A zero-length read just checks available() again.
					continue;
				}
				String output = new String(bytes, 0, len, charSetName);
				if(processOutput != null)
				{
					processOutput.output(output, error);
				}
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Counts exact name matches, unlike isProcessRunning(String), which accepts any name that
	 * starts with the given text.
	 */
	public static int numberOfProcessesRunning(String name)
	{
			
		List<ProcessData> procList = listProcess();
		int counter = 0;
		for (ProcessData pd : procList)
		{
			if (pd.name.equals(name))
			{
				counter++;
			}
		}
		return counter;
	}
	
	public static boolean killProcess(String name)
	{
		
		if(!Util.isWindowsOS())
		{
			throw new RuntimeException("Not supported");
		}
		// Forcibly ends each process with that image name through taskkill, and returns true only
		// when taskkill exits with 0.
		return executeCommandNoInputNoOutput("taskkill", "/F", "/IM", name) == 0;
	}

	/**
	 * exitValue throws IllegalThreadStateException while the child is still running, and that
	 * exception is what reports it as alive.
	 */
	public static boolean isProcessRunning(Process proc)
    {
        
        try
        {
            proc.exitValue();
            return false;
        }
        catch (IllegalThreadStateException e)
        {
            return true;
        }
    }

	public static boolean isProcessRunning(String name)
    {
        
        List<ProcessData> procList = listProcess();
        for (ProcessData pd : procList)
        {
            if (pd.name.startsWith(name))
            {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * One row of the process listing. On Linux only name is filled, and the other fields keep
	 * their defaults of 0 or null.
	 */
	public static class ProcessData
	{
		
		public String name;
		public int pid;
		public String sessionName;
		public int sessionNumber;
		public int memory;
		
		@Override
		public String toString()
		{
			
			return name;
		}
	}
	
    public static List<ProcessData> listProcess()
    {
        
        switch(Util.getOSType())
        {
            case WINDOWS : return listProcessWindows();
            case LINUX : return listProcessLinux();
            case MAC : throw new RuntimeException("Not supported");
            default : throw new RuntimeException("Unknown OS type: "+Util.getOSType());
        }
    }

	private static List<ProcessData> listProcessLinux()
	{
		
		FullProcessOutput processOutput = new FullProcessOutput();
		executeCommandNoInput("ps", processOutput, "-eo", "%c");
		String[] lines = processOutput.toString().split("\n");
		List<ProcessData> result = new ArrayList<ProcessData>();
		for (int i = 1; i < lines.length; i++)
		{
			String line = lines[i];
			ProcessData pd = new ProcessData();
			pd.name = line;
			result.add(pd);
		}
		return result;
		
	}

	private static List<ProcessData> listProcessWindows()
	{
		
		FullProcessOutput processOutput = new FullProcessOutput();
		executeCommandNoInput("tasklist", processOutput);
		// tasklist rows are split on CRLF, and the first four lines come before the process rows,
		// so they are skipped.
		String[] lines = processOutput.toString().split("\r\n");
		List<ProcessData> result = new ArrayList<ProcessData>();
		for (int i = 4; i < lines.length; i++)
		{
			ProcessData pd = new ProcessData();
			// Columns are cut at fixed character offsets, with one layout for Windows XP and
			// another for later versions. A line shorter than the last offset throws
			// StringIndexOutOfBoundsException.
			if (Util.isWindowsXp())
			{
				pd.name = lines[i].substring(0, 25).trim();
				pd.pid = StringUtil.stringToInt(lines[i].substring(26, 32).trim());
				pd.sessionName = lines[i].substring(33, 49).trim();
				pd.sessionNumber = StringUtil.stringToInt(lines[i].substring(50, 58).trim());
				// XP memory drops "." separators before scaling by 1024, so "12.345" becomes 12345
				// and then 12641280.
				pd.memory = StringUtil.stringToInt(StringUtil.replace(lines[i].substring(59, 68).trim(), ".", "")) * 1024;
			}
			else
			{
				pd.name = lines[i].substring(0, 25).trim();
				pd.pid = StringUtil.stringToInt(lines[i].substring(26, 34).trim());
				pd.sessionName = lines[i].substring(35, 51).trim();
				pd.sessionNumber = StringUtil.stringToInt(lines[i].substring(52, 63).trim());
				// Later layouts parse the memory text as a double, so "1234" gives 1234.0 * 1024 =
				// 1263616, truncated to int.
				pd.memory = (int)(StringUtil.stringToDouble(lines[i].substring(65, 74).trim()) * 1024.0);
			}
			
			result.add(pd);
		}
		return result;
	}
	
}
