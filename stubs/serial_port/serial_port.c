/*
 * Stand-in for the board's native serial library `serial_port` (libserial_port.so), written from its
 * callers in hardware/serial/SerialPort.kt - not the vendor's library.
 *
 * SerialPort.open(path, baudrate, flags): FileDescriptor? opens the tty with O_RDWR | O_NOCTTY | flags,
 * puts it in raw mode at the given baud rate and returns a java.io.FileDescriptor holding it, or null on
 * failure (the Kotlin caller turns null into an IOException). SerialPort.close() closes the descriptor
 * kept in the instance's `fd` field, unless the streams built on it have closed it already (fd == -1).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libserial_port.so serial_port.c
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_brivivik_vendingcatalog_hardware_serial_SerialPort_open(
        JNIEnv *env, jobject thiz, jstring path, jint baudrate, jint flags) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || path == NULL) return NULL;

    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) return NULL;
    int fd = open(cpath, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (fd < 0) return NULL;

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfg.c_cflag |= CLOCAL | CREAD;
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = fdClass ? (*env)->GetMethodID(env, fdClass, "<init>", "()V") : NULL;
    jfieldID fdField = fdClass ? (*env)->GetFieldID(env, fdClass, "fd", "I") : NULL;
    jobject result = init && fdField ? (*env)->NewObject(env, fdClass, init) : NULL;
    if (result == NULL) {
        (*env)->ExceptionClear(env);
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, result, fdField, fd);
    return result;
}

JNIEXPORT void JNICALL
Java_com_brivivik_vendingcatalog_hardware_serial_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID portFdField = (*env)->GetFieldID(env, cls, "fd", "Ljava/io/FileDescriptor;");
    if (portFdField == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jobject fdObj = (*env)->GetObjectField(env, thiz, portFdField);
    if (fdObj == NULL) return;
    jclass fdClass = (*env)->GetObjectClass(env, fdObj);
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    if (fdField == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jint fd = (*env)->GetIntField(env, fdObj, fdField);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fdObj, fdField, -1);
    }
}
