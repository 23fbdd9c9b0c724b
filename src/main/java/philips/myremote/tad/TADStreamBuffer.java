package philips.myremote.tad;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import philips.myremote.utils.TLog;

/**
 * Data structure and associated algorithms implemented as a First-In,
 * First-Out (FIFO) Byte Queue. Data is taken/consumed in the order it is
 * put/added.
 * <p>
 * The buffer supports both 'blocking' and 'non-blocking' read/
 * write operations. User has an ability to specify runtime delay in order to
 * cope up with inter-node delays.
 * <p>
 * Furthermore, it supports a separate seek position within the queue that is
 * brought back to the read position on every read.
 * <p>
 * Passing 'NegativeNumber' (say -1) as the 'waitTime' param, means to
 * 'withhold' ( same as wait() on an object ). Passing '0' means to employ
 * 'non-blocking' mode of operation. A positive (non-zero) integer explicitly
 * specifies the amount of time to be used as delay in order to accommodate
 * 'inter-node' latency / delays.
 */
public class TADStreamBuffer
{
    /**
     * Only declared here; no method in this class reads it.
     */
    private static final boolean ENABLE_FILE_WRITING = false;
    
    private static final String LOG = TADStreamBuffer.class.getSimpleName();
    
    //local error codes
    public static final int STREAM_DATA_ERROR = -100;
    
    // number of times the operations were started
    private int m_streamingCount = 0;
    
    // internal enum defining the different FIFO states
    private enum BufferState
    {
        /**
         * Also the state while m_state is still null: it compares unequal to ACTIVE, so reads and
         * writes return at once until startOperations runs.
         */
        INACTIVE,   // data write/read operations are not allowed
        ACTIVE,     // data write/read operations are possible
        STOP        // data write/read operations cannot happen after this state is set
    };
    private final byte[] m_buffer;
    private BufferState m_state;
    private final int m_bufferSize;

    private int m_readPos;
    private int m_seekReadPos;
    /**
     * Not reduced by seek sends, because incSeekPos leaves it unchanged.
     */
    private int m_totalBytesSent;   // total number of bytes the read position has advanced,
                                    // including bytes skipped for error recovery of the video start sequence
    
    private int m_writePos;
        
    private final int m_minOutputSize;
    private final int m_maxOutputSize;
    private final int m_byteAlignSize;

    private FileOutputStream m_foutput;
    
    /**
     * Decides what a writer does on a full buffer: wait for the reader, or drop the oldest bytes.
     */
    private boolean m_bIsReadingStarted;  

    /**
     * m_state is left null here, so every read, write or seek returns without moving data until a
     * state is set. byteAlignSize is used as a divisor, so it must be non-zero.
     */
    public TADStreamBuffer(int fifoBufferSize, int minOutputSize, int maxOutputSize, int byteAlignSize)
    {
        m_buffer = new byte[fifoBufferSize];
        m_bufferSize = fifoBufferSize;
        
        m_readPos = 0;
        m_totalBytesSent = 0;
        m_writePos = 0;
        m_seekReadPos = 0;
        
        m_minOutputSize = minOutputSize;
        m_maxOutputSize = maxOutputSize;
        m_bIsReadingStarted = false;
        m_byteAlignSize = byteAlignSize;
    }
    /*
     * While reading is started, a writer facing a full buffer waits for the
     * reader to make space; otherwise the oldest data gets overwritten.
     */
    public void setReading(boolean bIsStarted)
    {
        synchronized (m_buffer)
        {
            m_bIsReadingStarted = bIsStarted;
        }
    }
    /**
     * Stops all data read/write operations by setting / transiting the state
     * of the fifo to {@link BufferState#STOP}.
     * <p>
     * Resets the seek index. Clears all pending waits.
     */
    public void stopOperations()
    {
        TLog.d(LOG, "stopOperations") ;
        // The state is set before notifyAll so a woken waiter sees STOP and leaves its loop
        // instead of waiting again.
        m_state = BufferState.STOP ;

        // unblock any pending read/writes
        synchronized (m_buffer)
        {
            m_buffer.notifyAll() ;
        }
        
        // m_totalBytesSent is kept on stop and is only cleared by startOperations.
        m_readPos = 0;
        m_writePos = 0;
        m_seekReadPos = 0;        
    }
    /**
     * Activates the FIFO read/write operations by setting its state to
     * {@link BufferState#ACTIVE}.
     * <p>
     * Resets the seek index. Clears all pending waits.
     */    
    public void startOperations()
    {
        TLog.d(LOG, "startOperations") ;
        // Positions are reset before the state becomes ACTIVE, so waiters released by notifyAll
        // find an empty buffer.
        m_readPos = 0;
        m_totalBytesSent = 0;
        m_writePos = 0;
        m_seekReadPos = 0;

        m_state = BufferState.ACTIVE;
        m_streamingCount++;
        
        // unblock any pending read/writes
        synchronized (m_buffer)
        {
        	m_buffer.notifyAll() ;
        }        
    }
    /**
     * Deactivates the FIFO data read/write operations by setting its state to
     * {@link BufferState#INACTIVE}.
     * <p>
     * Resets the seek index. Clears all pending waits.
     */
    public void completetOperations()
    {
        TLog.d(LOG, "completetOperations") ;
        m_state = BufferState.INACTIVE;

        // unblock any pending read/writes
        synchronized (m_buffer)
        {
            m_buffer.notifyAll() ;
        }
        
        m_readPos = 0;
        m_writePos = 0;
        m_seekReadPos = 0;
    }
    public int getTotalBytesSent()
    {
        return m_totalBytesSent;
    }
    /**
     * One slot is always left free, so readPos == writePos means empty and writePos == readPos - 1
     * (wrapped) means full. The full case returns m_bufferSize. Example with size 10: read 3,
     * write 7 gives 4; read 7, write 3 gives 10 - 4 = 6.
     */
    private int filledBufferSize() {
        int availableIndex = wrapedIndex(m_readPos - 1);
        return m_writePos == availableIndex ? m_bufferSize : m_readPos == m_writePos ? 0 : m_readPos > m_writePos ? m_bufferSize - (m_readPos - m_writePos) : m_writePos - m_readPos;
    }
    /**
     * 
     * @param waitTime: time in milliseconds until this method should block for the data
     * @param minBuffSize: minimum buffer size this method should wait for
     * @return 0 when started with enough data, -1 if not started and not allowed to wait,
     *      -2 if the operations were stopped, -3 if the wait time expired.
     */
    public int waitForStartOperations(long waitTime, int minBuffSize)
    {
        // With waitTime 0 this stays -1 unless the buffer is already ACTIVE and holds minBuffSize
        // bytes.
        int ret = -1;   //not received start notification
        
        //check if we already have the data, if YES no need to wait
        if (m_state == BufferState.ACTIVE && filledBufferSize() >= minBuffSize)
        {
            ret = 0;// do nothing
        }
        else if (waitTime != 0)
        {
            final long tBefore = System.currentTimeMillis();
            // The loop ends only when the buffer is ACTIVE and holds at least minBuffSize bytes. A
            // negative waitTime can therefore wait without limit.
            while(m_state != BufferState.ACTIVE || filledBufferSize() < minBuffSize)
            {
                // NEED TO WAIT FOR SOME TIME
                synchronized (m_buffer)
                {   
                    try
                    {
                        if (waitTime < 0)
                        {
                            m_buffer.wait(); // withholds
                        }
                        else
                        {
                            m_buffer.wait(waitTime);
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // done, just continue
                    }
                    
                    //check the state of stream buffer
                    if (m_state == BufferState.STOP)
                    {
                        return -2;   // operation request was stopped
                    }
                    
                    //check if requested waitTime has expired
                    if (waitTime>0)
                    {
                        long cWaitTime = System.currentTimeMillis() - tBefore;
                        if (cWaitTime >= waitTime)
                        {
                            return -3;   //return that I am waiting for too many milli seconds without any data
                        }
                    }
                }    //end synchronized
            }//end of while
            ret = 0;
        }
        return ret;
    }
    /**
     * Copies data by reading from different input stream.
     * 
     * @param input: {@link InputStream} object from where data has to be read
     * @param waitTime: time in milliseconds until this method should block waiting for more space to write
     * @return: the number of bytes read from the input stream and written into the FIFO.
     * @throws IOException
     **/
    public int writeFromInputStream(final InputStream input, long waitTime) throws IOException
    {
        // Returns -1 at end of input, -2 if stopped before any byte was stored, and otherwise the
        // bytes stored in this call.
        int ret = -1;//consider end of stream (TV)
        int retLen = 0;
        if (input == null)
        {
            throw new NullPointerException("input == null");
        }

        int spaceAvailable;

        // Keeps reading until the input has no data right now, the buffer is full and may not
        // wait, or the state leaves ACTIVE.
        while(m_state == BufferState.ACTIVE)
        {
            spaceAvailable=0;
            // The writer may fill up to the slot just before the reader, never onto it, so a full
            // buffer is not confused with an empty one.
            final int availableIndex = wrapedIndex(m_readPos - 1);		
			if (m_writePos == availableIndex)
            {
                TLog.w(LOG, "buffer is full") ;
                // we have filled the buffer:
                // need to wait for reader thread to make some space
                if(m_bIsReadingStarted) // some user thread is still reading the content from this buffer
                {
                    synchronized (m_buffer)
                    {
                        // With waitTime 0 a full buffer returns at once instead of waiting for the
                        // reader.
                        if (waitTime == 0)
                        {
                            return retLen;
                        }
                        try
                        {
                            if (waitTime < 0)
                            {
                                m_buffer.wait(); // withholds
                            }
                            else
                            {
                                m_buffer.wait(waitTime);
                            }
                            if (m_state == BufferState.ACTIVE)
                            {
                                // After a wait, space freed by the reader means the loop runs
                                // again. A buffer that is still full returns what was written so
                                // far.
                                if (m_writePos != wrapedIndex(m_readPos - 1)) 
                                    continue;//check if we are still not having atleast one byte difference we should again loop for reader to empty buffer more
                                else
                                    return retLen;//if readers are slow return back for next set of writes
                            }
                            //else - break the while and return whatever is there in retLen
                        }
                        catch (InterruptedException ex)
                        {
                            // we have been interrupted: need to continue reading data
                            continue;
                        }
                    } // end of synchronized (m_buffer)
                    break;//break the loop if m_state is not ACTIVE
                }
                else
                {
                    // no reader active: overwrite the oldest data by advancing both positions
                    synchronized (m_buffer)
                    {
                        // Reads only up to the array end, and advances the read position by the
                        // same amount. The newest bytes replace the oldest, and the buffer stays
                        // full.
                        spaceAvailable = m_bufferSize - m_writePos;
                        int readSize = input.read(m_buffer, m_writePos, spaceAvailable);
                        if (m_state == BufferState.ACTIVE)
                        {
                            if (readSize < 0)
                            {
                                return -1;
                            }
                            else if (readSize == 0)
                            {
                                return retLen;
                            }
                            else
                            {
                                //increment the writepos by number read
                                incWritePos(readSize);
                                // The dropped bytes are added to m_totalBytesSent and the seek
                                // position jumps to the new read position. They are not added to
                                // retLen, so they are missing from this method's return value.
                                incReadPos(readSize);
                                //continue to write
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }                
            } // end of if (buffer is full)
            else 
            {
                // If the free space wraps past the array end, only the part up to the end is
                // filled now; the next pass fills from index 0. Example with size 10, read 0:
                // availableIndex is 9, so a writer at 5 gets 4 bytes (5 to 8) and slot 9 stays
                // free.
                if (availableIndex < m_writePos)
                {
                    spaceAvailable = m_bufferSize - m_writePos; //we can completely fill upto ArrayIndexOutOfBound
                }
                else if (availableIndex > m_writePos)
                {
                    spaceAvailable = availableIndex - m_writePos;
                }
                //for now no case where anything is not selected!!!!
                int readSize = input.read(m_buffer, m_writePos, spaceAvailable);
                if (m_state == BufferState.ACTIVE)
                {
                    // no more data -- its complete
                    if (readSize < 0)
                    {
                        return -1;
                    }
                    else if (readSize == 0)
                    {
                        if (m_state == BufferState.ACTIVE)
                        {
                            return retLen;
                        }
                        break;
                    }
                    else
                    {
						TLog.v(LOG, spaceAvailable + "  bytes read from TV");
						
                        // NOTE:  remember readSize could be actually filedSize + partial Of Next Segment.
                        // this is just how much we could read from input stream
                        // increment count --- add to return value --- increment writePos
                        retLen += readSize;                        
                        incWritePos(readSize);

                        //we are sure that we updated something so notify that
                        synchronized (m_buffer)    //this is needed for readers
                        {
                            // Wakes readers and seekers waiting for data.
                            m_buffer.notifyAll();
                        }
                    }
                }
                else
                {
                    break;//state has changed
                }
            }// end of else take writing as only direction            
        }// end of while(m_state)
        if (m_state != BufferState.ACTIVE)
        {
            if (retLen == 0)
            {
                ret = -2;//operation was stopped
            }
            else
            {
                ret = retLen;
            }
        }
        else
        {
            ret = retLen;
        }
        return ret;
    }

    /**
     * Moves data from FIFO buffer by sending them to the output stream.
     * 
     * @param output Destination {@link OutputStream}
     * @param waitTime time in ms to wait if no data is available.
     * @return Number of bytes added to the output stream.
     * @throws IOException
     */
    public int readToOutputStream(final OutputStream output, long waitTime) throws IOException
    {
        // Returns -1 when not ACTIVE on entry, -2 when stopped before anything was sent,
        // STREAM_DATA_ERROR on a sync loss it cannot skip, and otherwise the bytes sent.
        int ret = -1;  // could not send any data
        int retLen = 0;
        if (output == null)
        {
            throw new NullPointerException("output == null");
        }
        
        if (m_state != BufferState.ACTIVE)
        {
            return ret;
        }

        int availableSize;
        while (m_state == BufferState.ACTIVE)
        {
            // find, how much data to send from buffer
            availableSize = 0;            
            
            // Only a contiguous run is sent: up to writePos, or up to the array end when the data
            // wraps. A run shorter than one aligned packet counts as nothing.
            if ((m_readPos < m_writePos) && (m_writePos - m_readPos > m_byteAlignSize-1))
            {
                availableSize = m_writePos - m_readPos;
            }
            else if ((m_readPos > m_writePos) && (m_bufferSize - m_readPos > m_byteAlignSize - 1))
            {
                availableSize = m_bufferSize - m_readPos;
                // need to send until buffer-end
                // in next iteration, we will take care of circular rotation
            }

            // check if anything to be send?
            if (availableSize < m_byteAlignSize)    //if we dont have byte align sized packet then wait is needed
            {
                TLog.v(LOG, "buffer is empty or availableSize < "+m_byteAlignSize);
                synchronized(m_buffer) // wait for the writer to add data
                {
                    if (waitTime == 0)
                    {
                        return retLen;
                    }
                    try
                    {
                        if (waitTime < 0)
                        {
                            m_buffer.wait(); // withholds
                        }
                        else
                        {
                            m_buffer.wait(waitTime);
                        }
                        if (m_state == BufferState.ACTIVE)
                        {
                            // If the buffer is still empty after the wait, the bytes sent so far
                            // are returned instead of waiting again.
                            if (m_readPos == m_writePos) return retLen;//reader shoud not warb around writepos for partial fill
                        }
                        else
                        {
                            ret = -2;
                            break;
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // we were interrupted
                        continue;
                    }
                } // end of synchronized(m_buffer)
                // check again how much data is available now
                continue;
            } // end of if (availableSize...
                
            // check if application forces to wait for some more data,
            // to have big stride for extraction / output
            if (m_minOutputSize > 1  &&  availableSize < m_minOutputSize)
            {
                // Waits once, for a tenth of waitTime or 100 ms when unbounded, then sends
                // whatever is there, even if it is still below m_minOutputSize.
                TLog.v(LOG, "waiting for some more data");                
                if (waitTime == 0)
                {
                    return retLen;
                }
                try
                {
                    synchronized(m_buffer)
                    {
                        if (waitTime < 0)
                        {
                            m_buffer.wait(100);
                        }
                        else
                        {
                            m_buffer.wait(waitTime/10);
                        }
                    }

                    // check if we were notified or timeout expired /Or could have been stopped
                    if (m_state == BufferState.ACTIVE)
                    {
                        // This recount does not check alignment, so the rounding below may cut it
                        // to 0. That case sends nothing and loops.
                        if (m_readPos < m_writePos)
                        {
                            availableSize = m_writePos - m_readPos;
                        }
                        else if (m_readPos > m_writePos)
                        {
                            availableSize = m_bufferSize - m_readPos;
                        }
                    }
                    else
                    {
                        ret = -2;
                        break;
                    }

                }
                catch (InterruptedException ex)
                {
                    // we were interrupted
                    continue;
                }            
            }
            
            // limit to the maximum output size
            if (availableSize > m_maxOutputSize)
            {
                availableSize = m_maxOutputSize;
            }
            
            // round down to a multiple of the align size to write to media player
            availableSize = (availableSize / m_byteAlignSize) * m_byteAlignSize;
            
            if (m_foutput != null)
            {
                m_foutput.write(m_buffer, m_readPos, availableSize);
            }   

            // send it and update the variables
            if (availableSize > 0)  //none should go to mediaplayer if it is not aligned
            {
                // Every aligned packet must start with the sync byte 0x47. The next packet's start
                // is found with wrapedIndex, so the check also works across the array end.
                if (m_buffer[m_readPos] != 0x47)
                {
                    // check if the next packet starts with the sync byte:
                    // if yes skip this packet and try again,
                    // if no go back to user to get a fresh stream for good alignment
                    if (m_buffer[wrapedIndex(m_readPos + m_byteAlignSize)]==0x47)
                    {
                        TLog.d(LOG, "Read:Faulty Segment start->"+m_buffer[m_readPos]);
                        //adjust the readPos to get the the proper start for demuxing
                        incReadPos(m_byteAlignSize);
                        continue;//Try to send the data again and do if same error then we have to return
                    }
                    else
                    {
                        TLog.d(LOG, "Read:Cannot recover Faulty Segment start->"+m_buffer[m_readPos]);
                        return STREAM_DATA_ERROR;// calling method should abort this operation for this tranid
                    }
                }
                // The state is checked after the write. A stop during the write resets the
                // positions, and the break keeps incReadPos from moving them afterwards.
                output.write(m_buffer, m_readPos, availableSize);
                //This is needed just in case user stopped the stream
                if (m_state != BufferState.ACTIVE)  
                {
                    break;
                }

                // updates
                TLog.v(LOG, availableSize + " bytes sent to Mediaplayer");
                retLen += availableSize;                
                incReadPos(availableSize);//this does readPos++ ; sent++; seekreadPos = readpos;
            }
            else
            {
                TLog.d(LOG, availableSize + " bytes NOT sent to Mediaplayer");
            }        

            // inform waiting TAD, that we have consumed some data
            synchronized(m_buffer)
            {
                // Wakes a writer that is waiting for space on a full buffer.
                m_buffer.notifyAll();            
            }
            
            
        } // end of while(m_state == BufferState.ACTIVE)        
        if (m_state != BufferState.ACTIVE)
        {
            if (retLen == 0)
            {
                ret = -2;   //operation was stopped
            }
            else
            {
                // there is some data that was dequeued just before the stop was signalled
                ret = retLen;
            }
        }
        else
        {
            ret = retLen;
        }
        return ret;
    }
    
    /**
     * Sends data from the seek position to the output stream for seeking in
     * the videoplayer.
     * 
     * @param output: destination {@link OutputStream}
     * @param waitTime: time in milliseconds to wait if no data is available.
     * @return Number of bytes written to the output stream.
     * @throws IOException
     */
    public int seekToOutputStream(final OutputStream output, long waitTime) throws IOException
    	{
        int ret = -1;
        int retLen = 0;
        if (output == null)
        {
            throw new NullPointerException("output == null");
        }
        
        // Same return codes as readToOutputStream. Only m_seekReadPos advances, so the writer
        // gains no space, and a later read sends these bytes again.
        if (m_state != BufferState.ACTIVE)
        {
            return ret;
        }

        int availableSize;

        while (m_state == BufferState.ACTIVE)
        {
            // find, how much data to send from buffer
            availableSize = 0;  
                        
            if ((m_seekReadPos < m_writePos) && (m_writePos - m_seekReadPos > m_byteAlignSize-1))
            {
                availableSize = m_writePos - m_seekReadPos;
            }
            else if ((m_seekReadPos > m_writePos) && (m_bufferSize - m_seekReadPos > m_byteAlignSize - 1))
            {
                availableSize = m_bufferSize - m_seekReadPos;
                // need to send until buffer-end
                // in next iteration, we will take care of circular rotation
            }
            
            // check if anything to be send?
            if (availableSize < m_byteAlignSize)    //if we dont have byte align sized packet then wait is needed
            {
                TLog.v(LOG, "buffer is empty or availableSize < "+m_byteAlignSize);
                synchronized(m_buffer) // wait for the writer to add data
                {
                    if (waitTime == 0)
                        return retLen;

                    try
                    {
                        if (waitTime < 0)
                        {
                            m_buffer.wait(); // withholds
                        }
                        else
                        {
                            m_buffer.wait(waitTime);
                        }
                        if (m_state == BufferState.ACTIVE)
                        {
                            if (m_seekReadPos == m_writePos) return retLen;//reader boundary WriPos it should not warb around
                        }
                        else
                        {
                            ret = -2;
                            break;
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        // we were interrupted
                        continue;
                    }
                } // end of synchronized(m_buffer)
                // check again how much data is available now
                continue;
            } // end of if (availableSize ...
            
            // check if application forces to wait for some more data,
            // to have big stride for extraction / output
            if (m_minOutputSize > 1 && availableSize < m_minOutputSize)
            {
                TLog.v(LOG, "waiting for some more data");
                if (waitTime == 0)
                {
                    return retLen;
                }                
                try
                {
                    synchronized(m_buffer)
                    {
                        if (waitTime < 0)
                        {
                            m_buffer.wait(100);
                        }
                        else
                        {
                            m_buffer.wait(waitTime/10);
                        }
                    }
                    // check if we were notified or timeout expired /Or could have been stopped
                    if (m_state == BufferState.ACTIVE)
                    {
                        if (m_seekReadPos < m_writePos)
                        {
                            availableSize = m_writePos - m_seekReadPos;
                        }
                        else if (m_seekReadPos > m_writePos)
                        {
                            availableSize = m_bufferSize - m_seekReadPos;
                        }
                    }
                    else
                    {
                        ret = -2;
                        break;
                    }

                }
                catch (InterruptedException ex)
                {
                    // we were interrupted
                    continue;
                }
            } // end of if (m_minOutputSize > 1...

            // limit to the maximum output size
            if (availableSize > m_maxOutputSize)
            {
                availableSize = m_maxOutputSize;
            }

        	// round down to a multiple of the align size to write to media player
            availableSize = (availableSize / m_byteAlignSize) * m_byteAlignSize;
            
            if (m_foutput != null)
            {
                m_foutput.write(m_buffer, m_seekReadPos, availableSize);
            }
            
            // send it and update the variables
            if (availableSize > 0)
            {
                if (m_buffer[m_seekReadPos] != 0x47)
                {
                    // check if the next packet starts with the sync byte:
                    // if yes skip this packet and try again,
                    // if no go back to user to get a fresh stream for good alignment
                    if (m_buffer[wrapedIndex(m_seekReadPos + m_byteAlignSize)]==0x47)
                    {
                        TLog.d(LOG, "Seek:Faulty Segment start->"+m_buffer[m_seekReadPos]);
                        //adjust the seek position to get the the proper start for demuxing
                        incSeekPos(m_byteAlignSize);//only the seek position moves; readPos is untouched
                        continue;//Try to send the data again and do if same error then we have to return
                    }
                    else
                    {
                        TLog.d(LOG, "Seek:Cannot recover Faulty Segment start->"+m_buffer[m_seekReadPos]);
                        return STREAM_DATA_ERROR;// calling method should abort this operation for this tranid
                    }
                }

                
                output.write(m_buffer, m_seekReadPos, availableSize);
                if (m_state != BufferState.ACTIVE)  //This is needed just in case user stopped the stream
                {
                    break;
                }
                
                // updates
                TLog.v(LOG, availableSize + " bytes sent to Mediaplayer");
                retLen += availableSize;//actual bytes written
            }
            else
            {
                TLog.d(LOG, availableSize + " bytes NOT sent to Mediaplayer");
            }
            
            // inform waiting TAD, that we have consumed some data
            incSeekPos(availableSize);//m_seekReadPos += availableSize
            synchronized(m_buffer)
            {
                m_buffer.notifyAll();
            }
            
        } // end of while (m_state == BufferState.ACTIVE)
        
        if (m_state != BufferState.ACTIVE)
        {
            if (retLen == 0)
            {
                ret = -2;   //operation was stopped
            }
            else
            {
                ret = retLen;
            }
        }
        else
        {
            ret = retLen;
        }
        return ret;
    }
    
    
    /**
     * The loop wraps even when len is more than one buffer length. It is guarded by this object's
     * monitor, which is separate from the m_buffer lock used for waits.
     */
    private synchronized void incWritePos(int len)
    {
        m_writePos += len;
        while (m_writePos >= m_bufferSize)
        {
            m_writePos -= m_bufferSize;
        }        
    }

    private synchronized void incReadPos(int len)
    {
        m_readPos += len; //this is increased for both read and seek
        m_totalBytesSent += len;
        while (m_readPos >= m_bufferSize)
        {
            m_readPos = m_readPos - m_bufferSize;
        }
        // always set the seekpos to readPos after read
        m_seekReadPos = m_readPos;
    }
    private synchronized void incSeekPos(int len) {
        m_seekReadPos += len;
        while(m_seekReadPos >= m_bufferSize)
        {
            m_seekReadPos -= m_bufferSize;
        }
        // this position will keep changing for each seek operation
        // and it can be equal to readPos as last position for seek
    }
    /**
     * Maps any int into 0..m_bufferSize-1. Example with size 10: -1 gives 9 and 12 gives 2.
     */
    private int wrapedIndex(int index) {
        while (index >= m_bufferSize) index -= m_bufferSize;
        while (index < 0) index += m_bufferSize;
        return index;
    }
}
