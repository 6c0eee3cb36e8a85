/*
 * A Runnable that, when run, calls saveStream on the held VideoScreen with the job, name and id
 * captured at construction.
 */
package com.garnevik.app;

/** 回调：在 VideoScreen 上保存 job 对应的流。 */
class StreamSaver implements Runnable {
  final VideoScreen screen; final VideoScreen.Job job; final String name; final String id;
  StreamSaver(VideoScreen screen,VideoScreen.Job job,String name,String id) {
    this.screen = screen; this.job = job; this.name = name; this.id = id;
  }
  @Override
  public void run() { screen.saveStream(job, name, id); }
}
