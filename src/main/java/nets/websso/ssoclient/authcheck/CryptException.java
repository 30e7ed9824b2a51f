/*
 * A checked exception that carries only a message string.
 */
package nets.websso.ssoclient.authcheck;

public class CryptException extends Exception
{
	public CryptException(String msg)
	{
		super(msg);
	}
}
