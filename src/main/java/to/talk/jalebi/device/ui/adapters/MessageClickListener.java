package to.talk.jalebi.device.ui.adapters;

import android.view.View;

import to.talk.jalebi.app.businessobjects.ChatMessage;

/**
 * Generic interface for message content click listeners
 *
 */
public interface MessageClickListener {
    
    /**
     * This receives the clicked view together with the message it shows.
     */
    void onClick(View view, ChatMessage chatMessage);
    
}
