/*
 * Callback by which request threads report a result code and data.
 */
package unnamed;

public interface ResultListener 
{
	public enum ResultCode
	{
		Done,
		HostNotExists,
		NetworkError,
		OtherError
	}
	
	public void returnResult(Object sender, ResultCode result, byte[] data);
}
