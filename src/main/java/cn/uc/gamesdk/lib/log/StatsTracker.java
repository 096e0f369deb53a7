/*
 * Records a statistics event only by writing its name to the debug log.
 */
package cn.uc.gamesdk.lib.log;

/**
 * 统计事件记录
 * 
 */
public class StatsTracker {

	public static void track( String event ) {
		SdkLogger.debug( "StatsTracker", "track", event );
	}
}
