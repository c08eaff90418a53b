package de.drariren.autent.eudiwallet.relyingparty.cache;

import de.drariren.autent.eudiwallet.relyingparty.model.WorkflowSessionModel;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

/**
 * Provides functions to store and retrieve the current outer states of the
 * workflow
 */
@Service
public class WorkflowSessionCache
{

  /**
   * All methods share this one cache, so states and response codes live in one key space and must
   * not collide. evict removes only the state key; an entry stored under a response code stays.
   */
  private static final String CACHE_NAME = "workflow-session-cache";

  /**
   * Gets the workflow session from the cache
   *
   * @param state
   *          The session id (aka state) associated with the cached
   *          WorkflowSessionModel
   * @return The WorkflowSessionModel cached with the provided state key, null
   *         if not present
   */
  @SuppressWarnings("unused") // used for caching
  @Cacheable(CACHE_NAME)
  public WorkflowSessionModel getWorkflowSession(String state)
  {
    // The cache proxy answers hits without running this body; a miss runs it and yields null.
    // Calls from inside this class bypass the proxy and so skip caching.
    return null;
  }

  /**
   * Get the workflow session model by the response-code (cross-browser)
   *
   * @param responseCode
   *          The authentication response-code associated with the cached
   *          WorkflowSessionModel
   * @return The WorkflowSessionModel cached with the responseCode key, null
   *         if not present
   */
  @SuppressWarnings("unused") // used for caching
  @Cacheable(CACHE_NAME)
  public WorkflowSessionModel getWorkflowSessionByResponseCode(String responseCode)
  {
    // The default key is the sole argument, the response code.
    return null;
  }

  /**
   * Stores the workflow session within the cache
   *
   * @param state
   *          The session id (aka state) associated with the cached
   *          WorkflowSessionModel
   * @param workflowSessionModel
   *          The WorkflowSessionModel to be cached
   * @return WorkflowSessionModel that has been cached
   */
  @SuppressWarnings("unused") // used for caching
  @Caching(put = @CachePut(value = CACHE_NAME, key = "#p0"))
  public WorkflowSessionModel setWorkflowSession(String state, WorkflowSessionModel workflowSessionModel)
  {
    // #p0 is the first argument by position, so the key works without compiled parameter names.
    // The model itself is the cached value.
    return workflowSessionModel;
  }

  /**
   * Updates the workflow session within the cache
   *
   * @param workflowSessionModel
   *          The WorkflowSessionModel to be cached
   * @return WorkflowSessionModel that has been cached
   */
  @SuppressWarnings("unused") // used for caching
  @Caching(put =
  { @CachePut(value = CACHE_NAME, key = "#p0.state"),
      @CachePut(value = CACHE_NAME, key = "#p0.responseCode") })
  public WorkflowSessionModel updateWorkflowSession(WorkflowSessionModel workflowSessionModel)
  {
    // Stored under both state and response code so either lookup finds it. Spring rejects a null
    // cache key, so both must be set.
    return workflowSessionModel;
  }

  /**
   * Removes a cache entry.
   *
   * @param state
   *          The session id (aka state) that has to be removed
   */
  @SuppressWarnings("unused") // used for caching
  @CacheEvict(value = CACHE_NAME, key = "#p0")
  public void evict(String state)
  {
    // nothing to do here
  }

}
