/*
 * Command-line runner for the dependency check. It takes the third-party and custom jar
 * directories and runs CheckTool.check with empty white lists. For each custom jar it prints the
 * result, each class's third-party jars with the classes imported from them, and the classes that
 * failed to scan.
 */
package example;

import java.util.Collections;
import java.util.List;

import kd.bos.check.CheckTool;
import kd.bos.check.core.SingleReport;

/**
 * 依赖检查示例: 参数为第三方包目录和二开包目录, 打印每个二开包的检查报告
 */
public class CheckExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: CheckExample <third-party jar dir> <custom jar dir>");
            // Exit code 2 signals a wrong argument count.
            System.exit(2);
        }
        List<SingleReport> reports = CheckTool.check(args[0], args[1], Collections.emptyList(), Collections.emptyList());
        for (SingleReport report : reports) {
            // Result 1 is a pass; any other value is printed as not pass.
            System.out.println(report.getName() + " result=" + report.result() + (report.result() == 1 ? " (pass)" : " (not pass)"));
            report.getRefClassInfos().forEach((className, info) -> info.getRefJarInfos().forEach((jar, imports) ->
                    System.out.println("  " + className + " -> " + jar + ": " + imports)));
            report.getFailedClass().forEach(failed -> System.out.println("  failed: " + failed));
        }
    }
}
