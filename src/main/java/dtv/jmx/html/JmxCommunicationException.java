/*
 * Unchecked JMX runtime exception carrying a message, a cause, or both, with the cause attached
 * through initCause.
 */
package dtv.jmx.html;

import javax.management.JMRuntimeException;

public class JmxCommunicationException extends JMRuntimeException {

	private static final long serialVersionUID = 1L;

	public JmxCommunicationException(String argMessage) {
		super(argMessage);
	}
	
	public JmxCommunicationException(Throwable argCause) {
		// The cause's message is reused, so a null argCause throws here.
		super(argCause.getMessage());
		initCause(argCause);
	}
	
	public JmxCommunicationException(Throwable argCause, String argMessage) {
		super(argMessage);
		initCause(argCause);
	}
}
