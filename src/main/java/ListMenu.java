import javax.microedition.lcdui.Graphics;

/**
 * A block of vertical list items, with one separated to indicate the current
 * selection.  It can both precalculate coordinates and track the cursor's
 * position. Uses size for whole menu, not box-relative positions.
 * <p/>
 * Does not contain any text handling - subclasses should draw that.
 */
public class ListMenu extends Widget
{
	// -------------------------------------------------------------------
	// functions
	// -------------------------------------------------------------------
	
	public final void addItem(int uid)
	{		
		// if we don't have enough room for the new item, just drop it
			
		if(itemCount >= MAX_ITEMS)
			return;
		
		items[itemCount] = uid;
		itemCount++;
	}
	
	// clears the menu of any items
	
	public final void clear()
	{
		// Only the count is reset. setSelected does nothing if index 0 is already selected.
		itemCount = 0;
		setSelected(0);
	}
	
	/**
	 * Sets the size of the non-selected and selected items.  Width is common to
	 * both.
	 * 
	 * @param width
	 * @param height
	 * @param selectedHeight
	 */
	public final void setItemMetrics(int width, int height, int selectedHeight)
	{
		itemWidth = width;
		itemHeight = height;
		this.selectedHeight = selectedHeight;
	}
	
	public final void setSpacing(int spc)
	{
		spacing = spc;
	}
	
	// reduces the number of visible items until they fit the given height,
	// then sizes the menu to the item width and the resulting height
	
	public final void fitToHeight(int h)
	{
		visibleCount = itemCount;
		
		// trim visible items until total size <= h
		
		int sizeLimit = h;
		
		int totalSize = selectedHeight + (visibleCount - 1) *
						(spacing + itemHeight);

		
		while(totalSize > sizeLimit)
		{
			totalSize -= (itemHeight + spacing);
			visibleCount--;
		}
		
		setSize(itemWidth, totalSize);
	}
	
	/**
	 * Sets the currently-selected object.  This will attempt to scroll to it if
	 * it is not in the displayable range.
	 * 
	 * @param selected the index of the item to select
	 */
	public final void setSelected(int selected)
	{
		// Selecting the current index again sends no change message and no owner notify.
		if(selected == selectedIndex)
			return;
		
		selectedIndex = selected;
		
		// adjust internal scroll position, if needed
		
		if(selectedIndex < scrollTop)
		{
			scrollTop = selectedIndex;
			
			if(listener != null)
				listener.handleMessage(8226, scrollTop, null);
		}
		
		if(selectedIndex >= scrollTop + visibleCount)
		{
			scrollTop = selectedIndex - visibleCount + 1;
			
			if(listener != null)
				listener.handleMessage(8226, scrollTop, null);
		}
		
		// selection changed
		handleMessage(8208, items[selectedIndex], null);
		
		// notify the owner
		
		notifyOwner();
	}
	
	// -------------------------------------------------------------------
	// message handling
	// -------------------------------------------------------------------
	
	public boolean handleMessage(int msgCode, int param, Object data)
	{		
		// handle events
		
		switch(msgCode)
		{
		case 2048:	// key input
			switch(param)
			{
			case 1:
			case 32:
			case 2048:
				// choose the selected item
				handleMessage(8215, items[selectedIndex], null);
				return true;
				
			// Moving up from the first item wraps to the last, and moving down from the last wraps
			// to the first.
			case 2:
			case 256:
				if(selectedIndex > 0)
					setSelected(selectedIndex - 1);
				else
					setSelected(itemCount - 1);
				
				return true;
				
			case 4:
			case 16384:
				if(selectedIndex < itemCount - 1)
					setSelected(selectedIndex + 1);
				else
					setSelected(0);
				
				return true;
				
			case 8:
				
				handleMessage(8213, items[selectedIndex], null);
				return true;
				
			case 16:
				
				handleMessage(8214, items[selectedIndex], null);
				return true;
			}
			return false;
			
		case 8192:	// initialization
			
			if(listenerName != null)
				listener = kor.getHandler(listenerName);
			
			setTag(18751);
			
			// initialize scroller
			scrollTop = 0;
			
			// The fit runs only once. A visibleCount that is already set survives a later
			// reinitialisation.
			if(visibleCount == 0)
				fitToHeight(getHeight());
			
			scrollRange = itemCount - visibleCount;
			
			// Forces setSelected(0) past its same-index check, so the first selection message is
			// always sent.
			selectedIndex = -1;
			setSelected(0);
			
			// notify listeners of initial scroller information
			
			if(listener != null)
			{
				listener.handleMessage(8225, visibleCount, null);
				listener.handleMessage(8224, scrollRange, null);
				listener.handleMessage(8226, scrollTop, null);
			}
			
			break;
					
		case 8196:	// draw contents
			
			int itemIndex;
			int y = 0;
			
			Graphics g = (Graphics)data;
			
			// Rows are drawn by translating the graphics context, so subclasses draw at a fixed y.
			// The translate is undone after each row.
			for(int i = 0; i < visibleCount; i++)
			{
				if(i >= itemCount)
					return true;
								
				itemIndex = scrollTop + i;
				
				int item = items[itemIndex];
				
				g.translate(0, y);
				
				int step;
				
				if(itemIndex == selectedIndex)
				{
					// draw selected item
					
					handleMessage(8212, item, g);
					
					handleMessage(8210, item, g);
					
					step = selectedHeight + spacing;
				}
				else
				{
					// draw normal item
					
					handleMessage(8211, item, g);
					
					handleMessage(8209, item, g);
					
					step = itemHeight + spacing;
				}

				g.translate(0, -y);
				y += step;
			}
			
			return true;
			
		}
		
		return false;
	}
	
	// -------------------------------------------------------------------
	// internal accessors
	// -------------------------------------------------------------------
	
	public final int getItemWidth()
	{
		return itemWidth;
	}

	public final int getItemHeight(int index)
	{
		// index is an item code, compared with the code of the selected item, not with a position.
		if(index == items[selectedIndex])
			return selectedHeight;
		else
			return itemHeight;
	}
	
	// -------------------------------------------------------------------
	// members
	// -------------------------------------------------------------------
	
	private int scrollTop;
	private int visibleCount;
	private int scrollRange;
	
	private int itemCount;
	private int itemWidth;
	private int itemHeight;
	private int selectedHeight;
	private int spacing;
	
	private int[] items = new int[MAX_ITEMS];
	
	/**
	 * the index of the selected object, or -1 if none is selected
	 */
	private int selectedIndex;
	
	// name of the listener to callback
	private String listenerName;
	
	// the listener itself
	private MessageHandler listener;
	
	// -------------------------------------------------------------------
	// constants
	// -------------------------------------------------------------------
	
	private static int MAX_ITEMS = 16;
}
