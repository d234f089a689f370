/*
 * Declares, in package android.os.tniuds, one public class in which every constructor and method
 * body throws a RuntimeException with the message "Stub!" before it reads any argument. The
 * members fix names, parameter types and return types for GPIO, screen, network, power, clock,
 * application, USB, system-property and update calls, but no call made through this code returns a
 * value or changes state. The class has no fields, so there is no shared state and no required
 * call order. The exception is unchecked, so the compiler does not force callers to catch it.
 */
package android.os.tniuds;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Display;

/**
 * Public and non-final with a single public constructor; the static members can be called without
 * an instance, and each one throws the same RuntimeException.
 */
public class TniudsUtils {

	/**
	 * This is the only constructor, so there is no no-argument form. A subclass constructor must
	 * call super(String), and that call throws during construction.
	 */
	public TniudsUtils(String gpioname) {
		// Throws before gpioname is stored or checked, so null, unknown and valid names all end
		// the same way. No TniudsUtils object is produced here.
		throw new RuntimeException("Stub!");
	}

	/**
	 * Static, so it can be called before any instance exists. It throws instead of returning, so a
	 * caller never gets an array, empty or null, from here.
	 */
	public static String[] getNameGpios() {
		throw new RuntimeException("Stub!");
	}

	/*****************for GPIO function************************/
	public int getGpioMode(){
		// The GPIO methods from here down are instance methods, so calling them needs an object.
		// The only constructor throws, so this code gives no way to obtain one to call them on.
		throw new RuntimeException("Stub!");
	}

	public int getGpioValue(){
		throw new RuntimeException("Stub!");
	}

	public boolean setGpioModeInput(){
		throw new RuntimeException("Stub!");
	}

	public boolean setGpioModeOutputHigh(){
		throw new RuntimeException("Stub!");
	}

	public boolean setGpioModeOutputLow(){
		throw new RuntimeException("Stub!");
	}

	/**
	 * The Handler is neither read nor kept before the throw, so no interrupt is registered. The
	 * rising-edge and both-edge variants below behave the same way.
	 */
	public boolean setGpioIrqFalling(Handler hand){
		throw new RuntimeException("Stub!");
	}

	public boolean setGpioIrqRising(Handler hand){
		throw new RuntimeException("Stub!");
	}

	public boolean setGpioIrqBoth(Handler hand){
		throw new RuntimeException("Stub!");
	}

	/**
	 * The class holds no interrupt state, so this call has nothing to release. It throws like the
	 * setters above.
	 */
	public void freeGpioIrq() {
		throw new RuntimeException("Stub!");
	}

	  /*****************for screen settings********************/
	//获取当前屏幕的亮度
	public static int getScreenBrightness() {
		// Throws instead of returning a level, so the return value has no range to rely on. The
		// lvds, edp and mipi getters below do the same.
		throw new RuntimeException("Stub!");
	}
	//获取lvds 亮度信息 
	public static int getLvdsScreenBrightness() {
		throw new RuntimeException("Stub!");
	}
	//获取edp 亮度信息
	public static int getEdpScreenBrightness() {
		throw new RuntimeException("Stub!");
	}
	//获取mipi 的亮度信息
	public static int getMipiScreenBrightness() {
		throw new RuntimeException("Stub!");
	}

	//获取当前主屏幕的旋转方向
	public static int getScreenMainDisplayRotation(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//获取当前主屏幕的可用宽度(单位像素)
	public static int getScreenMainDisplayAvailableWidthPixel(Activity act) {
		throw new RuntimeException("Stub!");
	}
	//获取当前主屏幕的可用高度(单位像素)
	public static int getScreenMainDisplayAvailableHeightPixel(Activity act) {
		throw new RuntimeException("Stub!");
	}
	//获取当前主屏幕的实际宽度(单位像素)
	public static int getScreenMainDisplayActualWidthPixel(Activity act) {
		throw new RuntimeException("Stub!");
	}
	//获取当前主屏幕的实际高度(单位像素)
	public static int getScreenMainDisplayActualHeightPixel(Activity act) {
		throw new RuntimeException("Stub!");
	}
	//获取当前主屏幕的密度(单位dpi)
	public static int getScreenMainDisplayDensity(Activity act) {
		// Overload taking an Activity. A call that passes an Activity resolves here, and a call
		// with no arguments resolves to the overload below. Both throw.
		throw new RuntimeException("Stub!");
	}
	//获取定制设置的当前主屏幕密度(单位dpi)
	public static int getScreenMainDisplayDensity() {
		throw new RuntimeException("Stub!");
	}
	//获取当前副屏幕1的旋转方向
	public static int getScreenExtend1DisplayRotation(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//获取当前副屏幕2的旋转方向
	public static int getScreenExtend2DisplayRotation(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//获取给定屏幕的可用宽度(单位像素)
	public static int getScreenExtendDisplayWidthPixel(Display dis) {
		throw new RuntimeException("Stub!");
	}
	//获取给定屏幕的可用高度(单位像素)
	public static int getScreenExtendDisplayHeightPixel(Display dis) {
		throw new RuntimeException("Stub!");
	}
	//获取给定屏幕的密度(单位dpi)
	public static int getScreenExtendDisplayDensity(Display dis) {
		throw new RuntimeException("Stub!");
	}
	//判断给定的屏幕是否已经是全屏
	public static boolean getScreenExtend1DisplayFull(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//判断给定的屏幕是否已经是全屏
	public static boolean getScreenExtend2DisplayFull(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//设置屏幕的亮度
	public static boolean setScreenBrightness(int brightless) {
		// brightless is not range-checked. setScreenBrightness(128) and setScreenBrightness(-1)
		// both throw the same RuntimeException and never return true or false.
		throw new RuntimeException("Stub!");
	}
	//设置 lvds 的亮度
	public static boolean setLvdsScreenBrightness(int brightless) {
		throw new RuntimeException("Stub!");
	}
	//设置 edp 的亮度
	public static boolean setEdpScreenBrightness(int brightless) {
		throw new RuntimeException("Stub!");
	}
	//设置 mipi 的亮度
	public static boolean setMipiScreenBrightness(int brightless) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * roration is passed as a plain int with no validation, so any value, such as 3 or 270,
	 * reaches the throw unchanged.
	 */
	public static boolean setScreenMainDisplayRotation(Context ctx,int roration) {
		throw new RuntimeException("Stub!");
	}
	public static boolean setScreenMainDisplayDensity(Context ctx,int prop) {
		throw new RuntimeException("Stub!");
	}
	public static boolean setScreenExtend1DisplayRotation(Context ctx,int roration) {
		throw new RuntimeException("Stub!");
	}
	public static boolean setScreenExtend2DisplayRotation(Context ctx,int roration) {
		throw new RuntimeException("Stub!");
	}
	//开启关闭可隐藏此屏幕的状态栏,使其全屏显示
	public static boolean enalbeScreenExtend1DisplayFull(Context ctx,boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//开启关闭可隐藏此屏幕的状态栏,使其全屏显示
	public static boolean enalbeScreenExtend2DisplayFull(Context ctx,boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//快照指定的屏幕路径
	public static boolean shotsScreen(String pathImg) {
		// pathImg is not read, so no image file is written and no directory is created.
		throw new RuntimeException("Stub!");
	}
	 /*****************for network settings********************/
	//返回连接的网络类型
	public static int getNetworkConnectedType(Context ctx) {
		// The int result would carry a type code, but this class defines no code values, and the
		// body throws before producing one.
		throw new RuntimeException("Stub!");
	}
	///返回是否有网络
	public static boolean getNetworkConnectedState(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回Wifi网络是否打开
	public static boolean getWifiConnectedState(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回Wifi网络的IP地址
	public static String getWifiIp(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回Wifi网络的Mac地址
	public static String getWifiMac() {
		// Takes no Context, unlike getWifiIp above. Both throw in the same way.
		throw new RuntimeException("Stub!");
	}
	//返回蜂窝网络是否打开
	public static boolean getMobileConnectedState(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回蜂窝网络的IP地址
	public static String getMobileIp(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回蜂窝网络设备的IMEI号
	public static String getMobileIEMI(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回以太网网络是否打开
	public static boolean getEthernetConnectedState(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//返回以太网的IP地址
	public static String getEthernetIp(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//根据接口名返回以太网的IP地址
	public static String getEthernetIpAddress(Context ctx,String name) {
		// Takes an interface name as well as the Context. name is not checked, so null and "eth0"
		// behave alike.
		throw new RuntimeException("Stub!");
	}
	//根据接口名返回以太网的Mac地址
	public static String getEthernetMac(Context ctx,String name) {
		throw new RuntimeException("Stub!");
	}
	//根据接口名返回以太网的网关地址
	public static String getEthernetGateway(Context ctx,String name) {
		throw new RuntimeException("Stub!");
	}
	//根据接口名返回以太网的网络掩码
	public static String getEthernetNetmask(Context ctx,String name) {
		throw new RuntimeException("Stub!");
	}
	//根据接口名返回以太网的DNS地址
	public static String[] getEthernetDns(Context ctx,String name) {
		throw new RuntimeException("Stub!");
	}
	//获取可用以太网接口
	public static String[] getEthernetAvailableInterfaces(Context ctx) {
		throw new RuntimeException("Stub!");
	}

	/**为wifi设置相应的网络状态
	 * @param ctx
	 * @param enable  true为打开，false为关闭
	 * @return
	 */
	public static boolean setWifiConnectedState(Context ctx,boolean enable) {
		// enable is not read, so both true and false reach the throw and the Wi-Fi state is not
		// touched.
		throw new RuntimeException("Stub!");
	}

	public static void connectWifi(Context ctx, String ssid, String password,
			int type) {
		// Returns void, so a caller learns of the outcome only through the RuntimeException. type
		// is not validated before the throw.
		throw new RuntimeException("Stub!");
	}

	public static void disConnectWifi(Context ctx) {
		throw new RuntimeException("Stub!");
	}

	/**为蜂窝网络设置相应的网络状态
	 * @param ctx
	 * @param enable  true为打开，false为关闭
	 * @return
	 */
	public static boolean setMobileConnecteState(Context ctx,boolean enable) {
		throw new RuntimeException("Stub!");
	}

	/**为以太网网络设置相应的网络状态
	 * @param ctx
	 * @param name   网口的名字(如eth0,eth2等)
	 * @param enable true为打开，false为关闭
	 * @return
	 */
	public static boolean setEthernetConnectedState(Context ctx,String name,boolean enable) {
		// Neither name nor enable is examined, so an interface that does not exist fails no
		// differently from one that does.
		throw new RuntimeException("Stub!");
	}
	/**通过dhcp设置以太网的IP地址
	 * @param ctx
	 * @param name   网口的名字(如eth0,eth2等)
	 * @return
	 */
	public static boolean setEthernetIpDhcp(Context ctx,String name) {
		throw new RuntimeException("Stub!");
	}
	/**通过静态设置以太网的IP地址
	 * @param ctx
	 * @param name   网口的名字(如eth0,eth2等)
	 * @param ip     设置静态IP地址
	 * @param mask   设置掩码
	 * @param gw     设置网关
	 * @param dns1   设置Dns服务器1
	 * @param dns2   设置Dns服务器2
	 * @return
	 */
	public static boolean setEthernetIpStatic(Context ctx,String name,String ip ,String mask, String gw, String dns1, String dns2) {
		// None of the seven string arguments is parsed before the throw, so malformed and
		// well-formed address strings fail alike.
		throw new RuntimeException("Stub!");
	}

	/*****************for hardware power function**************************/
	/*
	 * enable 为false 关闭系统看门狗
	 * enable 为true  开启系统看门狗
	 */
	public static boolean enableWatchDog(Context ctx,boolean enable) {
		// enableWatchDog and feedWatchDog both throw, so this code arms no watchdog, and feeding
		// it before or after enabling it makes no difference.
		throw new RuntimeException("Stub!");
	}
	public static boolean feedWatchDog(Context ctx) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The layout of the int[] returned by this getter and the other time getters is not defined
	 * here, because each one throws before building an array.
	 */
	public static int[] getRtcHardware(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	public static int[] getSystemPowerOnTime(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	public static int[] getSystemPowerOffTime(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	public static int[] getSystemTime(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	/**
	 * setRtcHardware(ctx, null) resolves to this int[] overload because null cannot convert to the
	 * primitive long. setRtcHardware(ctx, 0L) picks the long overload below.
	 */
	public static boolean setRtcHardware(Context ctx,int[] prop) {
		throw new RuntimeException("Stub!");
	}
	public static boolean setRtcHardware(Context ctx, long time) {
		throw new RuntimeException("Stub!");
	}

	public static boolean setSystemPowerOnTime(Context ctx,int[] prop) {
		throw new RuntimeException("Stub!");
	}
	public static boolean setSystemPowerOffTime(Context ctx,int[] prop) {
		throw new RuntimeException("Stub!");
	}
	/**
	 * Unlike setRtcHardware, this takes no Context. setSystemTime(5) widens the int to long and
	 * resolves to the long overload below, not to this one. Either way it throws.
	 */
	public static boolean setSystemTime(int[] prop) {
		throw new RuntimeException("Stub!");
	}
	public static boolean setSystemTime(long time) {
		throw new RuntimeException("Stub!");
	}

	/*****************for manager application**************************/
	//检测应用程序是否已经安装
	public static boolean isAppInstalled(Context ctx, String pkg) {
		// pkg is not looked up, so an installed package name and an absent one give the same
		// exception.
		throw new RuntimeException("Stub!");
	}
	//检测应用程序是否运行在后台
	public static boolean isRunningBackground(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}
	//检测应用程序是否运行在前台
	public static boolean isAppRunningFront(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}
	//检测应用程序是否存活状态
	public static boolean isAppProcessExist(String pkg) {
		// The only process check here that takes no Context. pkg is still not read before the
		// throw.
		throw new RuntimeException("Stub!");
	}
	//检测应用程序是否是默认程序
	public static boolean isLauncherApp(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}

	//启动app
	public static void startApp(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Has the same (Context, String) parameters as startApp above and differs only by name. Both
	 * throw before launching anything.
	 */
	public static void startApp2(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}

	//在activity中启动app
	public static void startAppActivity(Context ctx, String pkg, String cls) {
		throw new RuntimeException("Stub!");
	}

	//自动启动app
	public static void autoStartApp(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}
	//安装app
	public static boolean installApp(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**安装app并启动
	 * @param ctx
	 * @param pkg  安装包路径
	 * @param clsName 设置启动app的ActivityName
	 * @return
	 */
	public static boolean installAppStart(Context ctx, String pkg, String clsName) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * A two-argument call resolves here and a three-argument call resolves to the clsName overload
	 * above. Both throw before any package is installed or started.
	 */
	public static boolean installAppStart(Context ctx, String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**保护前台活动的app,使其一直显示
	 * @param pkg  进程名
	 */
	public static void protectFrontApp(String pkg) {
		throw new RuntimeException("Stub!");
	}

	//添加需要背景保护的app
	public static void protectBackgroundApp(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * 保护app不被卸载，不用卸载
	 * @param pkg  进程名
	 */
	public static void addAppToNotUnInstallList(String pkg) {
		// Returns void and the class keeps no list, so add and remove calls have no effect on each
		// other and give the caller no confirmation.
		throw new RuntimeException("Stub!");
	}

	/**
	 * 取消保护app不被卸载，可以卸载
	 * @param pkg  进程名
	 */
	public static void removeAppFromNotInstallList(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * 保护app，应用升级识别时，不允许此app进入更新机制
	 * @param pkg  进程名
	 */
	public static void addAppNotInstallList(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * 取消保护app，应用升级识别时，允许此app进入更新机制
	 * @param pkg  进程名
	 */
	public static void removeAppNotInstallList(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * app 白名单权限授予
	 * @param pkg  进程名
	 */
	public static void addAppPermissionsList(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * 取消 app 白名单权限授予
	 * @param pkg  进程名
	 */
	public static void removeAppPermissionsList(String pkg) {
		throw new RuntimeException("Stub!");
	}

	/*****************for io and tty uart u function*********************/
	//获取USB的OTG的工作模式,为true是工作在Host模式，为false是工作在Device模式
	public static boolean getUsbOtgMode() {
		// Static getter with no Context, while setUsbOtgMode below requires one. Neither keeps a
		// mode, so a set followed by a get has nothing to return.
		throw new RuntimeException("Stub!");
	}
	//获取HDMI屏幕是否接入，true,已经接入，false 没有接入
	public static boolean getHdmiScreenConnectState() {
		throw new RuntimeException("Stub!");
	}

	/******************for all tniuds  power function********************/
	//通过MCU复位系统
	public static boolean rebootSystemByMcu(Context ctx) {
		// Each reboot and shutdown method throws at once, so code after the call keeps running
		// only if the caller catches the RuntimeException.
		throw new RuntimeException("Stub!");
	}
	public static boolean rebootSystemByAndroid(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	public static boolean shutDownSystem(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	//设置以太网网络电源管理
	public static boolean enableEthernetPower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	public static boolean enableWifiPower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置Mobile网络电源管理
	public static boolean enableMobilePower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置扬声器功放电源管理
	public static boolean enableSpkerPower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置屏幕显示电源管理
	public static void enableScreenPower(boolean enable) {
		// Returns void, unlike the boolean power setters around it, so even its signature offers
		// no result to check.
		throw new RuntimeException("Stub!");
	}
	//设置lvds显示电源管理
	public static boolean enableLvdsScreenPower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置edp显示电源管理
	public static boolean enableEdpScreenPower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置mipi显示电源管理
	public static boolean enableMipiScreenPower(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置启用Hdmi显示热插拔
	public static boolean enableHdmiScreenConnect(boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//enable 为true，打开Usb电源，false，关闭Usb电源
	public static boolean enableUsbHostPower(int port,boolean enable) {
		// port is not range-checked. Port 0 and port 99 reach the same throw, and the hub variant
		// below matches.
		throw new RuntimeException("Stub!");
	}
	//enable 为true，打开Usb的HUB芯片电源，false，关闭Usb的HUB芯片电源
	public static boolean enableUsbHubPower(int port,boolean enable) {
		throw new RuntimeException("Stub!");
	}
	//设置USB的OTG的工作模式,为true是工作在Host模式，为false是工作在Device模式
	public static boolean setUsbOtgMode(Context ctx,boolean mode) {
		throw new RuntimeException("Stub!");
	}

	/****************for get or set system prop********************/
	//获取系统属性值
	public static boolean getSystemPropBoolean(String prop , boolean def) {
		// def is never returned either. The default never takes effect, because the body throws
		// before any property is read. The String and int getters below match.
		throw new RuntimeException("Stub!");
	}
	//获取系统属性值
	public static String getSystemPropString(String prop , String def) {
		throw new RuntimeException("Stub!");
	}
	//获取系统属性值
	public static int getSystemPropInt(String prop , int def) {
		throw new RuntimeException("Stub!");
	}
	//硬件高级功能相关系统属性
	public static String getSystemNtpServer() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemSn() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemDefLauncher(Context ctx) {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemExternalStorageSize() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemInternalStorageSize() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemMemerySize() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemTniudsApiVersion() {
		throw new RuntimeException("Stub!");
	}
	/**
	 * Same shape as getSystemTniudsApiVersion above. Both throw, so nothing here ties their
	 * results together.
	 */
	public static String getSystemInfo_TniudsApiVersion() {
		throw new RuntimeException("Stub!");
	}
	//固定属性值
	public static String getSystemFwVersion() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemBoardModel() {
		throw new RuntimeException("Stub!");
	}
	public static String getSystemInfo_BoardModel() {
		throw new RuntimeException("Stub!");
	}
	//设置系统属性值
	public static void setSystemPropValue(String prop, String val) {
		throw new RuntimeException("Stub!");
	}
	/**
	 * The two forms of setSystemPropValue differ only by the leading Context, and a call picks one
	 * by its argument count. Neither stores the value.
	 */
	public static void setSystemPropValue(Context ctx, String prop, String val) {
		throw new RuntimeException("Stub!");
	}
	//设置时间服务器
	public static void setSystemNtpServer(String server) {
		throw new RuntimeException("Stub!");
	}
	//设置SN号
	public static boolean setSystemSn(byte[] prop) {
		// The byte array is neither read nor copied before the throw, so the caller's array is
		// left unchanged.
		throw new RuntimeException("Stub!");
	}
	//设置系统默认Launcher
	public static void setSystemDefLauncher(Context ctx,final String launcher) {
		// final on launcher only forbids reassigning it inside the body. Callers can pass any
		// String.
		throw new RuntimeException("Stub!");
	}

	/*****************system for update function********************/
	//更新系统android版本,传入需要更新的系统文件
	public static boolean updateSystemAndroid(Context ctx,final String file) {
		// file is not opened, so no update is started or staged. The OTA variant below behaves the
		// same way.
		throw new RuntimeException("Stub!");
	}
	//更新系统OTA版本,传入需要更新的系统文件
	public static boolean updateSystemOta(Context ctx,final String file) {
		throw new RuntimeException("Stub!");
	}


	/******************for other function*************************/
	//使能关闭系统状态栏和虚拟按键栏功能
	public static boolean enableSystemNavigationBar(Context ctx,boolean enable) {
		// enable is not read, so the status and navigation bars keep whatever state they had
		// before the call.
		throw new RuntimeException("Stub!");
	}
	//运行终端sh命令
	public static String  execSuCmd(final String script) {
		// script is not run. The method throws before any process starts, so no command output and
		// no null is returned.
		throw new RuntimeException("Stub!");
	}
}
