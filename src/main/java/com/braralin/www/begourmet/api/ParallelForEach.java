/*
 * Runs an operation over the elements of an Iterable using a fixed pool of worker threads that all
 * draw from one shared iterator. Each worker calls a shared Callable while holding a lock on it.
 * That Callable takes the next element and passes it to perform, so perform calls never overlap.
 * Apart from the first element, follow() is checked before each take and after each call, and a
 * false result stops further work. The calling thread blocks until the pool terminates, then
 * rethrows any recorded Throwable wrapped in a RuntimeException.
 */
package com.braralin.www.begourmet.api;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParallelForEach {

    public interface Operation<T>{
        public void perform(T pParameter);
        public boolean follow();
    }

    private static final int NUM_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Twice the processor count, e.g. 8 threads on a 4-core device.
     */
    private static final int MAX_THREAD = NUM_CORES * 2;

    public static <T2 extends T, T> void For(Iterable<T2> elements, final Operation<T> operation) {

        if (elements != null) {
            final Iterator<T2> iter = elements.iterator();
            if (iter.hasNext()) {
                // A one-slot array lets the anonymous workers hand an error back to the waiting
                // caller.
                final Throwable[] throwable = new Throwable[1];
                final Callable<Void> r = new Callable<Void>() {
                    // Lets the very first element be taken without asking follow().
                    boolean first = true;
                    @Override
                    public final Void call() throws Exception {
                        if(first || operation.follow()) {
                            if (iter.hasNext()) {
                                T element = iter.next();
                                operation.perform(element);
                                if (first) {
                                    synchronized (this) {
                                        first = false;
                                    }
                                }
                            }
                        }
                        return null;
                    }
                };

                Runnable runnable = new Runnable() {
                    @Override
                    public final void run() {
                        while (iter.hasNext()) {
                            try {
                                synchronized (r) {
                                    r.call();
                                }
                                if (!operation.follow())
                                    break;
                            } catch (Throwable e) {
                                e.printStackTrace();
                                synchronized (throwable) {
                                    throwable[0] = e;
                                }
                                throw new RuntimeException(e);
                            }
                        }
                    }

                };

                ExecutorService executor = Executors.newFixedThreadPool(MAX_THREAD);
                // Starts up to MAX_THREAD workers, and stops submitting once the iterator is
                // already exhausted.
                for (int i = 0; i < MAX_THREAD && iter.hasNext(); i++) {
                    executor.execute(runnable);
                }

                // Wait jobs
                executor.shutdown();
                // Polls with a 1-nanosecond sleep until every submitted worker has finished.
                while (!executor.isTerminated()) {
                    try {
                        Thread.sleep(0, 1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }

                }
                if (throwable[0]!=null)
                    throw new RuntimeException(throwable[0]);
            }
        }

    }
}
