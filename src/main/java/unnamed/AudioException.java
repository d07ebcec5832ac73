package unnamed;

/** An input/output failure of the voice recorder's stream. */
public final class AudioException extends RuntimeException {

	public AudioException(String message) {
		super(message);
	}
}
