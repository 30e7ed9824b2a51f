/*
 * GetMessage gives distinct text for listed codes such as -24 and 102, and an empty string for
 * unlisted codes such as -26.
 */
package nets.websso.ssoclient.authcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ErrorMessageTest
{
	@Test
	public void listedCodeHasMessageAndUnknownCodeIsEmpty()
	{
		assertFalse(ErrorMessage.GetMessage(-24).isEmpty());
		assertFalse(ErrorMessage.GetMessage(-24).equals(ErrorMessage.GetMessage(102)));
		assertEquals("", ErrorMessage.GetMessage(-26));
		assertEquals("", ErrorMessage.GetMessage(12345));
	}
}
