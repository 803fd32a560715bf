/*
 * A custom FrameLayout that shows queued status messages in a bubble for a short time. update
 * appends a message unless it repeats the last one. If the bubble is hidden, update makes it
 * visible and starts a 2-second CountDownTimer ticking every 500 ms, which moves one queued
 * message per tick into the text, then hides the bubble and empties the queue when it finishes.
 * The keep-steady message clears the queue and is shown at once, and hide cancels the timer and
 * hides the bubble immediately.
 */
package com.dalratix.idplus.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.dalratix.idplus.TextBuilder
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.sdk.release.databinding.AlertBubbleInfoBinding
import com.dalratix.idplus.util.Dlog

class AlertBubbleInfo @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context,attrs,defStyleAttr) {

    private val binding: AlertBubbleInfoBinding= AlertBubbleInfoBinding.inflate(LayoutInflater.from(context), this)
    /**
     * First-in, first-out list of pending texts; each timer tick removes the head and displays it.
     */
    private val messageQueue: MutableList<String> = mutableListOf()
    private var countDownTimer: CountDownTimer? = null
    init {
        // Starts hidden, so the first update call reaches the branch that starts the timer.
        binding.genericBubble.visibility = INVISIBLE
    }
    fun update(message:String) {
        if(messageQueue.isEmpty()) {
            messageQueue.add(message)
        } else {
            val lastMessage = messageQueue.last()
            // Consecutive duplicates are dropped, so the same hint sent on every frame is queued
            // only once.
            if (lastMessage != message) {
                // Setting the bubble visible here makes the visibility check below skip starting a
                // timer in this call. The message is still queued afterwards, so a timer that is
                // already running shows it again on a later tick.
                if (message == context.getString(R.string.license_status_bar_keep_steady)) {
                    Log.d("SDLT_ALERT", "Clearing everything else as it is a keep steady message")
                    messageQueue.clear()
                    binding.genericBubbleText.text = message
                    binding.genericBubble.visibility = VISIBLE;
                    // show it now - just this message
                }
                messageQueue.add(message)
            } else {
                Log.e("SDLT_ALERT", TextBuilder.newBuilder("No condition matched - queue size: ").append(messageQueue.size).append(" ").toString())
            }
        }

        if(binding.genericBubble.visibility!= VISIBLE){
            // show the bubble and cycle through the queued messages
            binding.genericBubble.visibility = VISIBLE;
            countDownTimer = object: CountDownTimer(2000, 500) {
                override fun onTick(millisUntilFinished: Long) {
                    Dlog.d("SDLT_ALERT", "AlertBubbleInfo onTick");
                    // The queue removal and text change are posted to run through the view's
                    // message queue.
                    post {
                        if (messageQueue.isNotEmpty()) {
                            binding.genericBubbleText.text = messageQueue.removeAt(0)
                        }
                    }
                }

                // Any messages still queued when the two seconds end are discarded.
                override fun onFinish() {
                    Dlog.d("SDLT_ALERT", "AlertBubbleInfo on finish");
                    binding.genericBubble.visibility = INVISIBLE;
                    messageQueue.clear();
                }
            }
            countDownTimer?.start();
        } else {
            Log.d("SDLT_ALERT", "generic Bubble is already visible")
        }
    }

    fun hide() {
        // The running timer goes with the bubble, so its finish can't hide a later one.
        countDownTimer?.cancel()
        binding.genericBubble.visibility = INVISIBLE;
    }

}
