/*
 * Takes all of its behavior from QuerySearchActivity unchanged.
 */
package net.renlabex.mobile;

public class TrendingTopicsActivity extends QuerySearchActivity {
}
