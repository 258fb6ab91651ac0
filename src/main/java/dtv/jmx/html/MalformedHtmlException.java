/*
 * Checked JMX exception with a message, constructible only within this package.
 */
package dtv.jmx.html;

import javax.management.JMException;

public class MalformedHtmlException extends JMException {

	private static final long serialVersionUID = 1L;

	MalformedHtmlException(String argMessage) {
		super(argMessage);
	}

}
