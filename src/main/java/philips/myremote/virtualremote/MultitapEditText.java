package philips.myremote.virtualremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports cursor moves and the back key, which otherwise goes to the soft keyboard
 * first.
 */
public class MultitapEditText extends EditText
{

    public interface onSelectionChangeListener
    {
        void onSelectionChanged(int start, int end);
    }

    public interface BackKeyListener
    {
        void onBackKey(int keycode, KeyEvent keyevent);
    }

    private onSelectionChangeListener m_selectionListener;
    private BackKeyListener m_backKeyListener;

    public MultitapEditText(Context context)
    {
        super(context);
    }

    public MultitapEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultitapEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnSelectionChangeListener(onSelectionChangeListener listener)
    {
        m_selectionListener = listener;
    }

    public void setOnBackKeyListener(BackKeyListener listener)
    {
        m_backKeyListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        // Also called while the super constructor sets the text, before any listener is set.
        if (m_selectionListener != null)
            m_selectionListener.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Sees the back key before the soft keyboard does. The listener gets the key release only.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && m_backKeyListener != null)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
                m_backKeyListener.onBackKey(keyCode, event);
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
