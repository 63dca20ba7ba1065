/*
 * Launches an external executable with an argument string and can wait for it or terminate it,
 * choosing the mechanism by platform. On Windows it calls Kernel32.CreateProcess through JNA and
 * keeps the native handle; on Linux and macOS it starts a ProcessBuilder child through exec and
 * keeps the Process. start must run before closeProcess, which uses whichever handle start stored.
 * Platforms other than these three start nothing and get false or -3.
 */
package it.ralvanex.ca.utils;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

public class CapiProcess {

    /**
     * Set only by start on Windows; startAndWait does not store it.
     */
    private WinNT.HANDLE processHandle;
    private String path = "";
    private String arguments = "";
    /**
     * Set by exec on Linux and macOS; closeUnixProcess and closeMacProcess need it to be non-null.
     */
    private Process process;
    private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public CapiProcess(String path, List<String> arguments){
        this.path = path.trim();
        // Each argument is followed by a space, so ["-a", "b"] becomes "-a b "; exec trims this,
        // while the Windows command line keeps it.
        for(String s : arguments){
            this.arguments += s + " ";
        }
        if(Platform.isWindows())
            logger.info("Windows process " + this.path + " " + this.arguments );
        else if(Platform.isLinux()) logger.info("Unix process " + this.path + " " + this.arguments );
        else if(Platform.isMac()) logger.info("OSX process " + this.path + " " + this.arguments );
    }

    public CapiProcess(String path, String arguments){
        this.path = path.trim();
        this.arguments = arguments.trim();
        if(Platform.isWindows()) logger.info("Windows process " + this.path + " " + this.arguments );
        else if(Platform.isLinux()) logger.info("Unix process " + this.path + " " + this.arguments );
        else if(Platform.isMac()) logger.info("OSX process " + this.path + " " + this.arguments );
    }

    public boolean start() {
        if(Platform.isWindows()){
            WinBase.PROCESS_INFORMATION lpProcessInformation = new WinBase.PROCESS_INFORMATION();
            // The command line is a leading space plus the arguments, and the working directory is
            // the path up to its last backslash, e.g. C:\app\run.exe runs in C:\app; a path with
            // no backslash makes substring throw.
            boolean result = Kernel32.INSTANCE.CreateProcess(path, " " + arguments, null, null, false, new WinDef.DWORD(0), null, path.substring(0, path.lastIndexOf("\\")), new WinBase.STARTUPINFO(), lpProcessInformation);
            this.processHandle = lpProcessInformation.hProcess;
            return result;
        }
        else if(Platform.isLinux()) {
            return startUnixProcess();
        }
        else if(Platform.isMac()){
            return  startMacProcess();
        }
        return false;
    }

    private boolean startUnixProcess(){
        try {
            // exec splits the command on whitespace, so paths and arguments cannot contain
            // spaces.
            process = exec();
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    private boolean startMacProcess() {
        try {
            process = exec();
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public int startAndWait() {
        if(Platform.isWindows()){
            WinBase.PROCESS_INFORMATION lpProcessInformation = new WinBase.PROCESS_INFORMATION();
            Kernel32.INSTANCE.CreateProcess(path, " " + arguments, null, null, false, new WinDef.DWORD(0), null, path.substring(0, path.lastIndexOf("\\")), new WinBase.STARTUPINFO(), lpProcessInformation);
            // Returns the WaitForSingleObject wait status, not the child's exit code; the handle
            // is not kept, so closeProcess cannot reach this child.
            return Kernel32.INSTANCE.WaitForSingleObject(lpProcessInformation.hProcess, Kernel32.INFINITE);
        }
        else if(Platform.isLinux()){
            return startAndWaitUnix();
        }
        else if(Platform.isMac()) {
            return startAndWaitMac();
        }
        // Return codes: -1 launch failure, -2 interrupted wait, -3 unsupported platform; on Linux
        // and macOS otherwise the child's exit code.
        return -3;
    }

    private int startAndWaitUnix(){
        try {
            process = exec();
            // Blocks until the child exits and returns its exit status.
            return process.waitFor();

        } catch (IOException e1) {
            logger.error(e1.getMessage(), e1);
            return -1;
        } catch (InterruptedException e2) {
            logger.error(e2.getMessage(), e2);
            return -2;
        }
    }

    private int startAndWaitMac() {
        try {
            process = exec();
            return process.waitFor();

        } catch (IOException e1) {
            logger.error(e1.getMessage(), e1);
            return -1;
        } catch (InterruptedException e2) {
            logger.error(e2.getMessage(), e2);
            return -2;
        }
    }

    /**
     * Starts path and arguments split on whitespace, as Runtime.exec does, with the child's output
     * and error discarded: nothing reads them, and a full pipe would block the child.
     */
    private Process exec() throws IOException {
        return new ProcessBuilder((path + " " + arguments).trim().split("\\s+"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    public WinNT.HANDLE getProcessHandle() {
        return processHandle;
    }

    public int closeProcess(){
        // Starts at -1 so unsupported platforms return -1.
        int lastError = -1;
        if(Platform.isWindows()){
            Kernel32.INSTANCE.TerminateProcess(processHandle,0);
            // GetLastError is read right after TerminateProcess; ERROR_SUCCESS (0) is returned as
            // is, any other code is logged and returned.
            if ((lastError = Kernel32.INSTANCE.GetLastError()) != WinError.ERROR_SUCCESS) {
                logger.error("Error " + lastError);
            }
            return lastError;
        }
        else if(Platform.isLinux()){
            return closeUnixProcess();
        }
        else if(Platform.isMac()) {
            return closeMacProcess();
        }
        return lastError;
    }

    private int closeUnixProcess() {
        // destroy only requests termination, so exitValue may still find the child running and
        // throw, which yields -1.
        process.destroy();
        try {
            return process.exitValue();
        } catch (IllegalThreadStateException e) {
            logger.error(e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Same steps as closeUnixProcess, used on macOS.
     */
    private int closeMacProcess() {
        process.destroy();
        try {
            return process.exitValue();
        } catch (IllegalThreadStateException e) {
            logger.error(e.getMessage(), e);
            return -1;
        }
    }


}
