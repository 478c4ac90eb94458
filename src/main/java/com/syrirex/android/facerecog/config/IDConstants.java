/*
 * Integer message codes for Handler.what, shared by the camera decode handler and the activity's
 * handler, plus the range of side-capture positions. DecodeHandler acts on decode, quit and
 * side-request codes and sends back decode-succeeded, decode-failed and side-success codes.
 */
package com.syrirex.android.facerecog.config;

public class IDConstants {

	
	
	
	/**
	 * Codes run from 0 to 18 without gaps, so each is unique within a switch on what.
	 */
	public static  final int    id_decode                    = 0;
	public static  final int    id_quit                      = 1;
	public static  final int    id_auto_focus                = 2;
	public static  final int    id_check_environment_succeeded=3;
	public static  final int    id_check_environment_fail    =4;
	public static  final int    id_check_environment = 5;
	public static  final int    id_decode_succeeded = 6;
	public static  final int    id_decode_failed = 7;
	public static  final int    id_timeout =8;  // 超时
	public static  final int    id_reset_r_flow =9;
	public static  final int    id_aliveSucceed =10;
	public static  final int    id_aliveFailed = 11;
	public static  final int    id_getResultAfterThree = 12; // 三次验证处理
	public static  final int    id_fail_finish = 13;
	public static  final int     id_alive =14;
	public static  final int id_decode_toalive = 15;
	public static  final int  id_draw_faceRect = 16;
	public static  final int id_request_side = 17 ;
	public static  final int id_success_side = 18 ;
	/**
	 * SIDE_MIN to SIDE_MAX, inclusive, covers exactly SIDE_NUM positions: 0 through 4 is five.
	 */
	public  static  final int SIDE_NUM = 5 ;
	public static final   int SIDE_MIN = 0 ;
	public static final  int SIDE_MAX = 4 ;

}
