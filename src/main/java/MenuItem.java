/**
 * A layout object for a menu item
 */
final class MenuItem
{
	String text;
	String hint;
	int code;
	int drawMode;
	
	/**
	 * Creates a MenuItem of the given text.
	 * 
	 * @param text the text for the item
	 */
	public MenuItem(String text, int code)
	{
		this.text = text;
		// An empty hint rather than null, so callers can use it without a check.
		this.hint = "";
		this.code = code;
	}
	
	public MenuItem(String text, String hint, int code)
	{
		this.text = text;
		this.hint = hint;
		this.code = code;
	}
}
