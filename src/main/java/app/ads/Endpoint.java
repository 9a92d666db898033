/*
 * Constants that each carry a fixed string; toString returns that string, so a constant can be
 * concatenated or passed wherever a string is expected.
 */
package app.ads;

public enum Endpoint {
	ANALYTIC("http://click.metrics-host.example/srv/logic/?hash=HASH_PLACEHOLDER"),
	EVENTS("http://sdk.metrics-host.example/sdk/"),
	INF("http://cdn.config-host.example/sdk/"),
	API("api=1"),
	FLR("3d25f"),
	EMPTY("");
	
    private String url;

    Endpoint(String url) {
        this.url = url;
    }

    @Override
    public final String toString() {
        return this.url;
    }
}
