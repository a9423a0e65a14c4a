package gl;

import android.opengl.GLES20;

/**
 * GL error checks and shader program building for the GL movie player. Must be called on a thread
 * with a current GL context.
 */
public abstract class GlErrorChecker {

  /**
   * Clears errors left by earlier calls, so the next check only sees new ones.
   */
  public static void init() {
    clearErrors();
  }

  public static void clearErrors() {
    while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      // drain the error queue
    }
  }

  /**
   * Throws for the first pending GL error, naming the operation.
   */
  public static void checkError(String op) {
    checkError(op, false);
  }

  /**
   * With ignoreErrors set, pending errors are only cleared. This suits optional calls that some
   * devices reject.
   */
  public static void checkError(String op, boolean ignoreErrors) {
    int error = GLES20.glGetError();
    if (error == GLES20.GL_NO_ERROR) {
      return;
    }
    clearErrors();
    if (!ignoreErrors) {
      throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
    }
  }

  /**
   * Compiles and links the two shaders. Returns 0 when compiling or linking fails.
   */
  public static int createProgram(String vertexSource, String fragmentSource) {
    int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    if (vertexShader == 0) {
      return 0;
    }
    int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    if (fragmentShader == 0) {
      GLES20.glDeleteShader(vertexShader);
      return 0;
    }
    int program = GLES20.glCreateProgram();
    checkError("glCreateProgram");
    if (program == 0) {
      return 0;
    }
    GLES20.glAttachShader(program, vertexShader);
    checkError("glAttachShader");
    GLES20.glAttachShader(program, fragmentShader);
    checkError("glAttachShader");
    GLES20.glLinkProgram(program);
    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] != GLES20.GL_TRUE) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragmentShader);
    return program;
  }

  private static int loadShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    checkError("glCreateShader type=" + type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) {
      GLES20.glDeleteShader(shader);
      return 0;
    }
    return shader;
  }
}
