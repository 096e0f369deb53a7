/*
 * Records a task outcome only as a debug log line, for example 5=true.
 */
package cn.uc.gamesdk.lib.log;

/**
 * 任务结果上报
 * 
 */
public class StatsReporter {

	public static void report( int taskId, boolean success ) {
		SdkLogger.debug( "StatsReporter", "report", taskId + "=" + success );
	}
}
