package jp.co.cyrera.commons.image;

/**
 * 画像操作に起因する例外.
 * 
 * @see RuntimeException
 */
public class ImageRuntimeException extends RuntimeException {

	/** シリアルバージョン */
	private static final long serialVersionUID = 1950324665119469900L;

	/**
	 * コンストラクタ.
	 */
	public ImageRuntimeException() {
		super();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param message エラーメッセージ
	 * @param cause 原因
	 * @see RuntimeException#RuntimeException(String, Throwable)
	 */
	public ImageRuntimeException(String message, Throwable cause) {
		// Unchecked, so ImageUtils callers need not declare it. The two-argument form keeps the
		// underlying IOException reachable as the cause.
		super(message, cause);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param message エラーメッセージ
	 * @see RuntimeException#RuntimeException(String)
	 */
	public ImageRuntimeException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param cause 原因となる例外
	 * @see RuntimeException#RuntimeException(Throwable)
	 */
	public ImageRuntimeException(Throwable cause) {
		super(cause);
	}

}
