/*
 * Runs an external command and reports the outcome as a boolean, keeping a localized result
 * message readable through getMessage afterwards. A caller builds it with the command array,
 * optionally adds environment variables with setEnv, then calls execute. execute rejects command
 * text that matches a blocked pattern before starting anything. It then discards standard output,
 * waits either with a timeout or after reading standard error, and treats any nonzero exit code as
 * failure. The process is destroyed in every case once execute finishes.
 */
package kd.bos.login.mc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * @see: 系统调用工具类
 * @see: 提供调用系统命令执行的方法
 */
public class ProcessHelper {
	private String[] commands;
	/**
	 * Timeout in milliseconds, where 0 means wait without limit; the public constructor passes 0.
	 */
	private int timeout = 0;
	private String message;
	private Map<String, String> env = new HashMap<String, String>();
	private static final int EXIT_CODE_SUCCESS = 0;
	private static final String RESULT_ENCODING = "gbk";
	private static final Log LOGGER = LogFactory.getLog(ProcessHelper.class);

	private ProcessHelper() {
	}

	/**
	 * @see:构造函数
	 * @see:必须要提供要执行的命令和命令参数字符串数组
	 *
	 * @param commands
	 *            命令字符串数组
	 */
	public ProcessHelper(String[] commands) {
		this(commands, 0);
	}

	/**
	 * @see:构造函数
	 * @see:必须要提供要执行的命令和命令参数字符串数组
	 *
	 * @param commands
	 *            命令字符串数组
	 * @param timeout
	 *            超时时间（毫秒），0 表示不限时
	 */
	private ProcessHelper(String[] commands, int timeout) {
		this.commands = commands;
		this.timeout = timeout;
	}

	/**
	 *
	 * @return 命令执行结果消息
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * 设置环境变量
	 * 
	 * @param ky
	 *            环境变量名称
	 * @param val
	 *            环境变量值
	 */
	public void setEnv(String ky, String val) {
		this.env.put(ky, val);
	}

	/**
	 * @see: 执行命令行命令
	 * @return 成功：true；失败：false
	 */
	public boolean execute() {
		try {
			// Arguments are joined with spaces so the check also covers them; a match sets the
			// message and returns false without starting a process.
			checkInvalidCommand(String.join(" ", commands));
		} catch (Exception e) {
			this.message = e.getMessage();
			return false;
		}
		boolean res = false;
		// 创建PROCESS构造器
		ProcessBuilder builder = new ProcessBuilder(commands);
		Process process = null;
		// 设置环境变量
		builder.environment().putAll(this.env);
		// 标准输出不读取，直接丢弃，以免管道写满后子进程阻塞
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);

		try {
			String err = StringUtils.getEmpty();
			// 执行命令
			process = builder.start();
			if (0 != this.timeout) { // 有执行超时时间
				// On this path standard error is not read and err stays empty, so a nonzero exit
				// produces an error message with no detail.
				boolean finished = process.waitFor(this.timeout, TimeUnit.MILLISECONDS);
				if (!finished) throw new InterruptedException(ResManager.loadKDString("执行命令超时","ProcessHelper_0","bos-login",new Object[0]));
			} else {
				try (InputStream is = process.getErrorStream()) {
					// Reads standard error to its end, decoded as GBK, before waitFor; this blocks
					// until the process closes standard error.
					err = IOUtils.toString(is, ProcessHelper.RESULT_ENCODING);
				}
				LOGGER.info(err);
				process.waitFor();
			}
			// 运行失败时候的消息
			int exitValue = process.exitValue();
			// A nonzero exit becomes an IOException carrying the error text, which the catch below
			// turns into the formatted failure message.
			if (ProcessHelper.EXIT_CODE_SUCCESS != exitValue) throw new IOException(err);
			this.message = ResManager.loadKDString("执行命令完成","ProcessHelper_1","bos-login",new Object[0]);
			res = true;
		} catch (IOException | InterruptedException e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			String format = ResManager.loadKDString("执行命令时出错：%s","ProcessHelper_2","bos-login",new Object[0]);
			this.message = String.format(format, e.getMessage());
		} finally {
			// Runs after success, failure or timeout, so a process that outlives its timeout is
			// terminated here.
			if (null != process) process.destroy();
		}
		return res;
	}

	private static void checkInvalidCommand(String value) throws Exception {
		// Any two consecutive dots, any of the characters | & `, or the word touch anywhere
		// rejects the command: "ls ../x" and "a|b" fail, while "cat a.txt" passes.
		String commandRegex = "[.]{2}|[|&`]+|touch"; // 禁止上一层路径、管道符拼接命令、文件创建等操作
		Pattern pattern = Pattern.compile(commandRegex);
		Matcher matcher = pattern.matcher(value);
		if (matcher.find()) {
			throw new Exception(ResManager.loadKDString("该操作存在命令注入风险，请检查参数","ProcessHelper_3","bos-login",new Object[0]));
		}
	}
}
