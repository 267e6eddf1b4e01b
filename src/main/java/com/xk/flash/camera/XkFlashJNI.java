/*
 * Loads the native library xkflash_jni when the class is first initialized, and exposes a single
 * native entry point, run, which returns one of the negative ERROR_ codes on failure.
 * setXkFlashResult builds a new XkFlashResult from a frequency value and an SVM value, replacing
 * any earlier one, and getXkFlashResult returns the latest.
 */
package com.xk.flash.camera;

/***
 * 算法入口，采用JNI的形式，需要C++的代码配合关联
 * */
public class XkFlashJNI {

    /**
     * Null until setXkFlashResult is first called on this instance.
     */
    private XkFlashResult xkFlashResult;

    /**
     * 入参异常
     */
    public static final int ERROR_PATH_NULL = -2;

    /**
     * 获取图片像素信息异常
     */
    public static final int ERROR_READ_PHOTO = -3;

    /**
     * 未找到可供计算的画面区域
     */
    public static final int ERROR_FIND_SCREEN = -4;

    /**
     * 可供计算的画面区域过小
     */
    public static final int ERROR_FIND_SCREEN_SMALL = -5;

    static {
        // If the library cannot be found, initializing the class throws UnsatisfiedLinkError, so
        // no instance can be made.
        System.loadLibrary("xkflash_jni");
    }

    public void setXkFlashResult(double hz, double SVM) {
        this.xkFlashResult = new XkFlashResult(hz, SVM);
    }

    public XkFlashResult getXkFlashResult() {
        return xkFlashResult;
    }

    public static class XkFlashResult {
        private double hz;
        private double SVM;

        public XkFlashResult(double hz, double SVM) {
            this.hz = hz;
            this.SVM = SVM;
        }

        public double getSVM() {
            return SVM;
        }

        public double getHz() {
            return hz;
        }
    }

    /**
     * 算法的计算入口
     *
     * @param dataType   算法类型
     * @param dataPath   入参，需要测量的图像编组信息
     * @param resultPath 出参，测量结果存入的地方
     * @return 返回计算结果码（返回负数表示计算失败，具体指参考ERROR_XXXX）
     */
    public native int run(int dataType, String dataPath, String resultPath);
}
