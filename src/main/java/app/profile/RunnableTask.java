/*
 * Adapts a plain Runnable to BackgroundTask, running it in doInBackground with no parameters,
 * progress or result.
 */
package app.profile;

class RunnableTask extends BackgroundTask<Void, Void, Void>
{
    final Runnable runnable;

    RunnableTask(BackgroundTask.TaskExecutor executor, Runnable runnable)
    {
        super(executor);
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        runnable.run();
        return null;
    }
}
