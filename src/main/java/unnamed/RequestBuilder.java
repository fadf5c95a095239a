/*
 * Describes one pending request; requests are chained through next. In mode 2 it builds a server
 * query URL from an endpoint plus numbered parameters, and tryDeliver reports when it is ready to
 * send. In mode 1 it waits for object objectId's resource to appear in the cache, then applies it
 * to an actor. phase is 1 after begin and 2 after setUrl.
 */
package unnamed;

public final class RequestBuilder {


  public int mode;
  private int paramCount;
  public int objectId;
  private int sectorId;
  private WorldScene scene;
  private Actor cell;
  public String url;
  private long lastUpdated;
  public RequestBuilder next;
  public int phase;

  public final RequestBuilder setUrl(String url) {
    this.url = url;
    this.phase = 2;
    return this;
  }

  public final RequestBuilder begin(String endpoint) {
    this.mode = 2;
    // a0 carries the endpoint, so numbered parameters start at a1.
    this.url = Util.baseUrl + "?a0=" + endpoint +
      "&lng=" + BuildInfo.locale + "&ver=" + BuildInfo.version + "&";
    // lastUpdated marks the last change to the URL; tryDeliver sends a request once this time is
    // old enough.
    this.lastUpdated = System.currentTimeMillis();
    this.paramCount = 1;
    this.phase = 1;
    return this;
  }

  public final void addParam(String param) {
    // Skips a parameter that is already present as a whole value. Adding '&' to both sides stops
    // '1' from matching inside '12'.
    if ((this.url + "&").indexOf(param + "&") >= 0) {
      return;
    }
    // For example, with paramCount 1 and param '42' this appends '&a1=42' and raises paramCount to
    // 2.
    this.url = this.url + "&a" + this.paramCount + "=" + param;
    this.lastUpdated = System.currentTimeMillis();
    this.paramCount++;
  }

  public final boolean tryDeliver() {
    if (this.mode == 1) {

      ResourceEntry entry;
      // The request is not ready until the resource exists and its cached flag is false.
      if ((entry = (ResourceEntry) ResourceCache.getNamed("obj_" + this.objectId)) == null ||
        entry.cached) {
        return false;
      }

      // Without a scene, the stored actor is initialised; with a scene, the actor is looked up by
      // sectorId. Either way the request counts as delivered, even if no actor is found.
      if (this.scene == null) {
      	 if (this.cell != null) {
          	this.cell.initFromTemplate(entry);
      }
    } else {
      Actor view;
      if ((view = this.scene.getView(this.sectorId)) != null) {
        view.initFromTemplate(entry);
      }
    }
    return true;
  } else if (this.mode == 2) {
      // Nothing is sent until the secondary channel exists.
      if (NetworkThread.secondaryChannel == null) {
        return false;
      }

      // URLs containing 'world' go at once. Others wait until the parameter count passes
      // Util.maxParams or Util.maxAgeMs has passed since the last change, so several parameters
      // travel in one request.
      if (this.url.indexOf("world") >= 0) {
        return true;
      }

      if (this.paramCount > Util.maxParams ||
        System.currentTimeMillis() > this.lastUpdated + Util.maxAgeMs) {
        return true;
      }
    }
  return false;
}
}
