package m.client.android.library.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Logger {
	public static boolean _DEBUG = false;	
	public static boolean isChecked = false;
	public static boolean FORCE_LOG = false;

	public final static int VERBOSE = 2;
	public final static int DEBUG = 3;
	public final static int INFO = 4;
	public final static int WARN = 5;
	public final static int ERROR = 6;
	public final static int ASSERT = 7;

	public static int setLevel = 999;
	public static boolean USE_LOG = false;
	public static boolean HEX_LOG = false;
	public static Context mContext;
	
	private static long start;
	
	public static void setContext(Context context){
		mContext = context;
	}

	public static boolean ISDEBUG(){
		if(mContext != null) {
			try {
				String useDebugLogger = CommonLibUtil.getVariableFromStorage("KEY_USE_DEBUG_LOGGER", mContext);
				if(!TextUtils.isEmpty(useDebugLogger)) {
					try {
						_DEBUG = Boolean.valueOf(useDebugLogger);
						return Boolean.valueOf(useDebugLogger);
					}catch (Exception e){}
				}
				if(!isChecked) {
					boolean check = (Boolean)Utils.getBuildConfigValue(mContext, "DEBUG");
					_DEBUG = check;
					isChecked = true;
				}
			}catch (Exception e){
				isChecked = true;
			}
		}
		return _DEBUG;
	}
	
	public static void printHex(String tag, ByteBuffer byteBuf, int offset, int length)
	{
		if (!HEX_LOG) {
			return;
		}

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());

			printHex(VERBOSE, file_name, methodName, tag, byteBuf, offset, length);
		} catch (RuntimeException e) {

		}
	}


	public static void printHex(int level, String file_name, String methodName, String tag, ByteBuffer byteBuf, int offset, int length)
	{
		if (!HEX_LOG) {
			return;
		}
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		int currPosition = byteBuf.position();

		((Buffer) byteBuf).rewind();

		byte[] byteArray = new byte[length];


		byteBuf.get(byteArray);
		((Buffer) byteBuf).position(currPosition);

		printHex(level, file_name, methodName, tag, byteArray, offset, length);
	}

	public static void printHex(byte[] data)
	{
		if (!HEX_LOG) {
			return;
		}

		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());

			printHex(VERBOSE, file_name, methodName, data);
		} catch (RuntimeException e) {

		}
	}
	
	public static void printHex(String name, byte[] data, int offset, int length)
	{
		if (!HEX_LOG) {
			return;
		}

		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());

			printHex(VERBOSE, file_name, methodName, name, data, offset, length);
		} catch (RuntimeException e) {

		}
	}

	public static void printHex(int level, String file_name, String methodName, String hName, byte[] data, int offset, int length){
		if (!HEX_LOG) {
			return;
		}

		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		print(level, file_name, methodName, "[" + hName + "] " + length + "bytes");

		byte[] bl = new byte[length];
		System.arraycopy(data, offset , bl, 0, length);

		printHex(level, file_name, methodName, bl);
	}

	public static void printHex(int level, String file_name, String methodName, byte[] data){

		if (!HEX_LOG) {
			return;
		}

		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		int length = data.length;
		int last = length>>4;

		Logger.print(level, file_name, methodName, "     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef" );
		Logger.print(level, file_name, methodName, "     ===============================================    ================" );

		for(int i = 0 ; i <= last; i++){
			StringBuffer tmpLine1 = new StringBuffer();
			tmpLine1.append(fillZerosAhead( Integer.toHexString(i*16) + " " , 5 ));
			int curLineByteNum = 16;
			int maxCol = Math.min(16, length- (i)*16);

			for(int j = 0 ; j < maxCol; j++){
				int index = (i<<4)+j;
				tmpLine1.append(Character.toUpperCase( forDigit((data[index]>>4) & 15, 16)));
				tmpLine1.append(Character.toUpperCase(forDigit(data[index]&15, 16)));
				tmpLine1.append(':');
			}

			for(int j = curLineByteNum; j >= maxCol; j--){
				tmpLine1.append("   ");
			}

			for(int j = 0 ; j < maxCol; j++){
				int index = (i<<4)+j;
				if(isInvalidCharacter((char)data[index] )){
					tmpLine1.append('.');
				}
				else{
					tmpLine1.append((char)data[index]);
				}
			}

			tmpLine1.append( "\n" );

			Logger.print(level, file_name, methodName, tmpLine1.toString() );
		}
	}
	
	public static void print(String msg) {
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
	
			if(_DEBUG)
				Log.v(file_name, "(" + stElements[3].getLineNumber() + ") [" + methodName + "] " + msg);		
		} catch (RuntimeException e) {

		}
	}
	
	public static void print(String msg, int cntNum) {
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());

			for (int i = 0; i < cntNum; i++)
				Log.v(file_name, "[" + methodName + "] " + msg);
		} catch (RuntimeException e) {

		}
	}

	public static void print(String tag, String msg){
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String file_name = checkFileName(stElements[3].getFileName());

			Log.v(file_name, "[" + tag + "] " + msg);
		} catch (RuntimeException e) {

		}
		
	}

	public static void print(int level, String tag, String msg){
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();

			print(level, tag, methodName, msg);
		} catch (RuntimeException e) {

		}	
	}

	public static void print(String fileName, String fName, String msg){
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		if(ISDEBUG()) {
			print(VERBOSE, fileName, fName, msg);
		}
	}

	public static void print(int level, String fileName, String fName, String msg){
		boolean isDebug = PLog.setLevel == PLog.NONE ? false : true;

		if(!isDebug)
			return;

		if(ISDEBUG()) {
			switch (level) {
				case VERBOSE:
					Log.v(fileName, "[" + fName + "] " + msg);
					break;
				case DEBUG:
					Log.d(fileName, "[" + fName + "] " + msg);
					break;
				case INFO:
					Log.i(fileName, "[" + fName + "] " + msg);
					break;
				case WARN:
					Log.w(fileName, "[" + fName + "] " + msg);
					break;
				case ERROR:
					Log.e(fileName, "[" + fName + "] " + msg);
					break;
			}
		}
	}

	public static void e(String msg) {
		if (PLog.setLevel > PLog.ERROR) {
			return;
		}

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
	
			if(Logger.ISDEBUG())
				Log.e(file_name, "(" + stElements[3].getLineNumber() + ")[" + methodName + "] " + msg);
		} catch (RuntimeException e) {

		}
	}

	public static void w(String msg) {
		if (PLog.setLevel > PLog.WARN) {
			return;
		}

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
	
			if(Logger.ISDEBUG())
				Log.w(file_name, "(" + stElements[3].getLineNumber() + ")[" + methodName + "] " + msg);
		} catch (RuntimeException e) {

		}
	}

	public static void i(String msg) {
		if (PLog.setLevel > PLog.INFO) {
			return;
		}

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
	
			if(Logger.ISDEBUG())
				Log.i(file_name, "(" + stElements[3].getLineNumber() + ")[" + methodName + "] " + msg);
		} catch (RuntimeException e) {

		}
	}

	public static void d(String msg) {
		if (PLog.setLevel > PLog.DEBUG) {
			return;
		}

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
	
			if(Logger.ISDEBUG())
				Log.d(file_name, "(" + stElements[3].getLineNumber() + ")[" + methodName + "] " + msg);
		} catch (RuntimeException e) {
		}
	}

	public static void v(String msg) {
		if (PLog.setLevel > PLog.VERBOSE) {
			return;
		}

		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
	
			if(Logger.ISDEBUG())
				Log.v(file_name, "(" + stElements[3].getLineNumber() + ")[" + methodName + "] " + msg);
		} catch (RuntimeException e) {
		}
	}

	public static String fillZerosAhead(String msg, int digit){
		if(msg.length() > digit)
			return msg;


		char[] a = msg.toCharArray();
		char[] newChs = new char[digit];

		int j = 0;
		for(j = 0 ;j < digit-msg.length(); j++){
			newChs[j] = '0';
		}

		for(int i = 0;i<msg.length();i++){
			newChs[j] = a[i];
			j++;
		}

		return new String(newChs);
	}


	private static String checkFileName(String file_name) {
		String ret = "";
		if (file_name == null)
			return ret;

		if (file_name.length() > 5) // cut ".java" ext
			file_name = file_name.substring(0, file_name.length() - 5);

		return file_name;
	}
	
	public static void setStartTime(){
		start = System.currentTimeMillis();
	}
	
	public static void setEndTime(){
		long ut = System.currentTimeMillis() - start;
		Logger.v("reload end time ["+(ut/1000.0)+"]");
	}
	
	public static String getLog(String msg){
		StringBuilder builder = new StringBuilder();
		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
			
			builder.append(file_name);
			builder.append(",");
			builder.append("(" + stElements[3].getLineNumber() + ")");
			builder.append(",");
			builder.append("[" + methodName + "] ");
			builder.append(",");
			builder.append(msg);
		} catch (RuntimeException e) {
		}
		return builder.toString();
	}
	
	public static String getTraceLog(Exception e){
		StringBuilder traceBuilder = new StringBuilder();
		traceBuilder.append("===================== error trace start ======================== \n");
		StringBuilder builder = new StringBuilder();
		try {
			StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
			String methodName = stElements[3].getMethodName();
			String file_name = checkFileName(stElements[3].getFileName());
			
			if(e != null){
				StackTraceElement[] elements = e.getStackTrace();
		        for(StackTraceElement element : elements){
		        	traceBuilder.append(element.toString());
		        	traceBuilder.append("\n");
		        }
		        traceBuilder.append("===================== error trace end   ======================== \n");
			}
			builder.append(file_name);
			builder.append(",");
			builder.append("(" + stElements[3].getLineNumber() + ")");
			builder.append(",");
			builder.append("[" + methodName + "] ");
			builder.append(",");
			builder.append(traceBuilder.toString());
		} catch (NullPointerException knp) {
		}
		return builder.toString();
	}
	
	public static void versionInfo(String name, String ver, String release_date){
		String info_line = "=====================================================";
		
		String contents = String.format("\n%-45s\n| %-15s%-34s |\n| %-15s%-34s |\n| %-15s%-34s |\n%-45s", info_line, "name", "[ " + name + " ]", "version", "[ " + ver + " ]", "release_date", "[ " + release_date + " ]", info_line);
		w(contents);
	}

	public static char forDigit(int digit, int radix)
	{
		if ((digit >= radix) || (digit < 0)) {
			return '\u0000';
		}
		if ((radix < 2) || (radix > 36)) {
			return '\u0000';
		}
		if (digit < 10)
		{
			return (char)(48 + digit);
		}
		return (char)(97 + digit - 10);
	}

	public static boolean isInvalidCharacter(char c){
		if(c < ' ' || c > '}')
			return true;
		return false;
	}
}
