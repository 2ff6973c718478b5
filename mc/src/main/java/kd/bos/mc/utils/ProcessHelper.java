/*
 * Runs a local command through ProcessBuilder and keeps its merged output for later reading. Call
 * execute first; getMessage then returns the command's combined stdout and stderr, or the
 * exception message, and is null before any call.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 执行本地命令
 */
public class ProcessHelper {

    private final String[] command;

    private String message;

    public ProcessHelper(String[] command) {
        this.command = command;
    }

    /**
     * @return 命令是否执行成功（退出码为0）
     */
    public boolean execute() {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The whole output is read before waitFor, and stderr is merged into the same stream,
            // so the child cannot stall on a second, unread pipe.
            message = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            return process.waitFor() == 0;
        } catch (IOException e) {
            message = e.getMessage();
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            message = e.getMessage();
            return false;
        }
    }

    public String getMessage() {
        return message;
    }
}
