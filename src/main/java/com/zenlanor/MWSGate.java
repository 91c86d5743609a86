package com.zenlanor;

import java.util.Date;

/*
 * thread-safe gate object that will delay the caller thread to make sure
 * the calls into MWS won't be over MWS quota 
 */
public class MWSGate 
{  
  private long lastDripTime = 0;    // Last time we put something in the bucket. Unix ms 
  private int dripPeriod;           // Time interval to fill one bucket in ms
  private int bucketSize;           // Max number of bucket that we can keep as leftover
  private int inBucket;             // Number of token left in the bucket
 
  public MWSGate(int size, int period)
  {
    // Size 10 keeps at most 9 tokens.
    bucketSize = size <= 1 ? size : size - 1;
    dripPeriod = period;
    inBucket = bucketSize;
  }
   
  synchronized public void throttle()
  {
    long currDripTime = new Date().getTime();
    
    // # of token we need to put in the bucket
    int numberToDrip = currDripTime > (bucketSize + 1) * dripPeriod + lastDripTime
                       ? bucketSize + 1
                       : (int)((currDripTime - lastDripTime)/dripPeriod);
    inBucket = inBucket + numberToDrip;
    
    // Advancing by whole periods keeps the partial period already elapsed.
    if (inBucket <= bucketSize) {
      // inBucket is still <= bucketSize
      lastDripTime = lastDripTime + numberToDrip * dripPeriod;
    }
    else {
      inBucket = bucketSize;
      lastDripTime = currDripTime;
    }
    if (inBucket > 0) {
      // Not empty. Take one available token (don't block) 
      inBucket--;
      // :TODO: to avoid burttiness, we can just take the token but avoid blocking
    }
    else {
      // Empty, We will have to block the caller
      lastDripTime += dripPeriod; 
    }

    // Block the caller until the scheduled time.
    long waitUntil = lastDripTime;
    boolean interrupted = false;
    // Sleeping here keeps the lock, so other callers queue behind this one.
    while (currDripTime < waitUntil) {
      try {
        Thread.sleep(waitUntil - currDripTime);
      } catch (InterruptedException e) {
        // keep waiting until the scheduled time, then pass the interrupt on
        interrupted = true;
      } 
      currDripTime = new Date().getTime();
    } 
    if (interrupted)
      Thread.currentThread().interrupt();
  } 
}
