/*
 * The native flicker algorithm behind XkFlashJNI.run (libxkflash_jni): finds the screen in a JPEG
 * photo, measures the rolling-shutter band period and turns it into a flicker frequency and SVM.
 * Build: gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux xkflash_jni.c -ljpeg -lm
 */
#include <jni.h>
#include <jpeglib.h>
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>

#define T_READOUT (1.0 / 60) /* 整帧逐行读出时间 (s)，行时间 = T_READOUT / 该方向像素数 */
#define MIN_LEN 64           /* 条纹方向上画面区域的最小像素数 */
#define MIN_CONTRAST 40      /* 画面区域需比周围亮这么多 (0-255) 才算找到 */
#define PI 3.14159265358979323846

struct err { struct jpeg_error_mgr mgr; jmp_buf jb; };
static void on_error(j_common_ptr c) { longjmp(((struct err *)c->err)->jb, 1); }

/* 读取JPEG为灰度图，失败返回NULL */
static unsigned char *read_gray(const char *path, int *w, int *h) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    struct jpeg_decompress_struct d;
    struct err e;
    unsigned char *volatile img = NULL;
    d.err = jpeg_std_error(&e.mgr);
    e.mgr.error_exit = on_error;
    if (setjmp(e.jb)) { jpeg_destroy_decompress(&d); fclose(f); free(img); return NULL; }
    jpeg_create_decompress(&d);
    jpeg_stdio_src(&d, f);
    jpeg_read_header(&d, TRUE);
    d.out_color_space = JCS_GRAYSCALE;
    jpeg_start_decompress(&d);
    *w = d.output_width; *h = d.output_height;
    img = malloc((size_t)*w * *h);
    while (d.output_scanline < d.output_height) {
        JSAMPROW row = img + (size_t)d.output_scanline * *w;
        jpeg_read_scanlines(&d, &row, 1);
    }
    jpeg_finish_decompress(&d);
    jpeg_destroy_decompress(&d);
    fclose(f);
    return img;
}

/* 写灰度JPEG，失败时不写 */
static void write_gray(const char *path, unsigned char *img, int w, int h) {
    FILE *f = fopen(path, "wb");
    if (!f) return;
    struct jpeg_compress_struct c;
    struct err e;
    c.err = jpeg_std_error(&e.mgr);
    e.mgr.error_exit = on_error;
    if (setjmp(e.jb)) { jpeg_destroy_compress(&c); fclose(f); return; }
    jpeg_create_compress(&c);
    jpeg_stdio_dest(&c, f);
    c.image_width = w; c.image_height = h;
    c.input_components = 1; c.in_color_space = JCS_GRAYSCALE;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, 90, TRUE);
    jpeg_start_compress(&c, TRUE);
    while (c.next_scanline < c.image_height) {
        JSAMPROW row = img + (size_t)c.next_scanline * w;
        jpeg_write_scanlines(&c, &row, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    fclose(f);
}

/* 去均值、加Hann窗后频率f(周期/像素)处的DFT能量 */
static double power(const double *p, int n, double mean, double f) {
    double re = 0, im = 0;
    for (int i = 0; i < n; i++) {
        double v = (p[i] - mean) * (0.5 - 0.5 * cos(2 * PI * i / (n - 1)));
        re += v * cos(2 * PI * f * i);
        im += v * sin(2 * PI * f * i);
    }
    return re * re + im * im;
}

/* 剖面的条纹周期(像素，亚像素)，无明显周期返回0；*score为该周期处的自相关(条纹强度) */
static double period(const double *p, int n, double *score) {
    *score = 0;
    if (n < 8) return 0;
    int K = n / 2, j;
    double mean = 0, P = 0, mx = 0, *r = malloc((K + 2) * sizeof *r);
    for (int i = 0; i < n; i++) mean += p[i];
    mean /= n;
    for (int k = 0; k <= K + 1; k++) {
        double s = 0;
        for (int i = 0; i + k < n; i++) s += (p[i] - mean) * (p[i + k] - mean);
        r[k] = s / (n - k);
    }
    for (j = 1; j <= K && r[j] > 0; j++) {} /* 跳过零延迟附近的主峰 */
    for (int k = j; k <= K; k++) if (r[k] > mx) mx = r[k];
    /* 第一个够高的局部极大即一个周期，抛物线插值到亚像素 */
    for (; j <= K && mx > 0.3 * r[0]; j++) {
        if (r[j] < 0.5 * mx || r[j] < r[j - 1] || r[j] < r[j + 1]) continue;
        double den = r[j - 1] - 2 * r[j] + r[j + 1];
        P = j + (den < 0 ? 0.5 * (r[j - 1] - r[j + 1]) / den : 0);
        *score = r[j];
        /* 在频谱主峰内(±1/n)黄金分割找DFT峰，周期数少时比自相关准 */
        double lo = 1 / P - 1.0 / n, hi = 1 / P + 1.0 / n, g = (sqrt(5) - 1) / 2;
        for (int it = 0; it < 30; it++) {
            double a = hi - g * (hi - lo), b = lo + g * (hi - lo);
            if (power(p, n, mean, a) > power(p, n, mean, b)) hi = b; else lo = a;
        }
        P = 2 / (lo + hi);
        break;
    }
    free(r);
    return P;
}

/* SVM (CIE TN 006)：各次谐波相对均值的幅度，先修正1/S曝光的平均(sinc)，再按可见度T(f)加权 */
static double svm(const double *p, int n, double P, double hz, int S) {
    int K = (int)(floor(n / P) * P + 0.5); /* 取整数个周期 */
    if (K > n) K = n;
    double mean = 0, sum = 0;
    for (int i = 0; i < K; i++) mean += p[i];
    mean /= K;
    for (int m = 1; m * hz <= 2000; m++) {
        double re = 0, im = 0, f = m * hz;
        for (int i = 0; i < K; i++) {
            re += p[i] * cos(2 * PI * m * i / P);
            im += p[i] * sin(2 * PI * m * i / P);
        }
        double c = 2 * hypot(re, im) / (K * mean);
        if (S > 0) {
            double x = PI * f / S, g = fabs(sin(x) / x);
            if (g >= 0.1) c /= g;
        }
        double t = 1 / (1 + exp(-0.00518 * (f - 306.6))) + 20 * exp(-f / 10);
        sum += pow(c / t, 3.7);
    }
    return pow(sum, 1 / 3.7);
}

/* 计算主体：返回结果码，成功时回调setXkFlashResult */
static int measure(JNIEnv *env, jobject self, int S, const char *in, const char *out) {
    int w, h, th = 0, x0 = -1, x1 = 0, y0 = -1, y1 = 0, rc = 0;
    unsigned char *img = read_gray(in, &w, &h);
    if (!img) return -3;
    size_t n = (size_t)w * h;
    /* Otsu阈值分出亮区，两类均值差太小说明没有明显更亮的画面 */
    double hist[256] = {0}, sum = 0, wb = 0, sb = 0, best = -1, gap = 0;
    for (size_t i = 0; i < n; i++) hist[img[i]]++;
    for (int v = 0; v < 256; v++) sum += v * hist[v];
    for (int v = 0; v < 255; v++) {
        wb += hist[v]; sb += v * hist[v];
        if (wb == 0 || wb == n) continue;
        double mb = sb / wb, mf = (sum - sb) / (n - wb), b = wb * (n - wb) * (mf - mb) * (mf - mb);
        if (b > best) { best = b; th = v; gap = mf - mb; }
    }
    if (gap < MIN_CONTRAST) { free(img); return -4; }
    /* 画面外接框：亮像素数不少于最多那行(列)1/4的行(列)，忽略零星亮点 */
    int *cr = calloc(h, sizeof *cr), *cc = calloc(w, sizeof *cc), mr = 0, mc = 0;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            if (img[(size_t)y * w + x] > th) { cr[y]++; cc[x]++; }
    for (int y = 0; y < h; y++) if (cr[y] > mr) mr = cr[y];
    for (int x = 0; x < w; x++) if (cc[x] > mc) mc = cc[x];
    for (int y = 0; y < h; y++) if (cr[y] * 4 >= mr) { if (y0 < 0) y0 = y; y1 = y; }
    for (int x = 0; x < w; x++) if (cc[x] * 4 >= mc) { if (x0 < 0) x0 = x; x1 = x; }
    free(cr); free(cc);
    int bw = x1 - x0 + 1, bh = y1 - y0 + 1, len[2] = {bh, bw}, N[2] = {h, w};
    /* 框内(去掉2%边缘)的线性亮度沿两个方向的剖面 */
    int mx = bw / 50, my = bh / 50, iw = bw - 2 * mx, ih = bh - 2 * my;
    double lin[256], *py = calloc(ih, sizeof *py), *px = calloc(iw, sizeof *px), *prof[2] = {py, px};
    for (int v = 0; v < 256; v++) lin[v] = v <= 10 ? v / 255.0 / 12.92 : pow((v / 255.0 + 0.055) / 1.055, 2.4);
    for (int y = 0; y < ih; y++)
        for (int x = 0; x < iw; x++) {
            double l = lin[img[(size_t)(y0 + my + y) * w + x0 + mx + x]];
            py[y] += l / iw; px[x] += l / ih;
        }
    /* 两个方向取条纹更强的一个；都没有条纹时按短边判断大小 */
    double sc[2], P[2] = {period(py, ih, &sc[0]), period(px, iw, &sc[1])};
    int a = sc[1] > sc[0];
    if (sc[a] <= 0) a = bw < bh;
    if (len[a] < MIN_LEN) rc = -5;
    else {
        double hz = 0, s = 0;
        if (P[a] > 0) { /* 无条纹即无频闪：hz = 0, SVM = 0 */
            hz = N[a] / (P[a] * T_READOUT);
            s = svm(prof[a], a ? iw : ih, P[a], hz, S);
        }
        /* 结果图：画面区域，拉伸对比度让条纹可见 */
        unsigned char *crop = malloc((size_t)bw * bh), lo = 255, hi = 0;
        for (int y = 0; y < bh; y++)
            for (int x = 0; x < bw; x++) {
                unsigned char v = img[(size_t)(y0 + y) * w + x0 + x];
                crop[(size_t)y * bw + x] = v;
                if (v < lo) lo = v;
                if (v > hi) hi = v;
            }
        for (size_t i = 0; i < (size_t)bw * bh; i++) crop[i] = (crop[i] - lo) * 255 / (hi > lo ? hi - lo : 1);
        write_gray(out, crop, bw, bh);
        free(crop);
        jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "setXkFlashResult", "(DD)V");
        (*env)->CallVoidMethod(env, self, cb, hz, s);
    }
    free(py); free(px); free(img);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_xk_flash_camera_XkFlashJNI_run(JNIEnv *env, jobject self, jint dataType,
                                                              jstring dataPath, jstring resultPath) {
    if (!dataPath || !resultPath) return -2;
    const char *in = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, resultPath, NULL);
    int rc = *in && *out ? measure(env, self, dataType, in, out) : -2;
    (*env)->ReleaseStringUTFChars(env, dataPath, in);
    (*env)->ReleaseStringUTFChars(env, resultPath, out);
    return rc;
}
