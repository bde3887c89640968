// Stand-in for the product's progress callback: receives the percentage of a running operation.
package com.company.product.api.plugin.misc.progress;

public interface ProgressListener {

    void report(int percent);
}
