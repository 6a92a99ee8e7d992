package com.valdalor.appserver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides the base class  for registering all permissions defined by the system so
 * that their ids and names can be accessed when needed.
 * 
 * <p>
 *   All permission classes defined in the server framework, or by specific applications or deployments, MUST inherit from this class.
 * </p>
 * <p>
 *   Subclasses of this class will typically implement their own static code block, and in that static block:
 *   <ul>
 *     <li>Create instances for each permission that they define. Creating new instances in this way also serves to register them for future retrieval by permission id or permission name.</li>
 *     <li>Set up instances for any/all permission that must, or must not, be granted to a user/operator when this permission is granted to them.</li>
 *   </ul> 
 *   For example, suppose that a user granted a "Master Data Entry" permission is, by definition, always allowed to also do a "Data Entry" permission.
 *   Therefore, when this is the case:
 *   <ul>
 *     <li>Whenever a "Master Data Entry" permission is granted to a user, this must always result in them also being granted a "Data Entry" permission.</li>
 *     <li>On the other hand, if a user's "Data Entry" permission is revoked, this must always result in them also having their "Master Data Entry" permission revoked.</li>
 *   </ul>
 * </p>
 * 
 */
public class PermissionBase {

  private int m_iPermissionId;
  private String m_sPermissionName;

  /**
   * These maps are filled only by the constructor, from subclass static blocks. A permission
   * cannot be found until its subclass has been loaded.
   */
  private static final HashMap<Integer,PermissionBase> m_mapIdToPermission = new HashMap<Integer,PermissionBase>();
  private static final HashMap<String,PermissionBase> m_mapNameToPermission = new HashMap<String,PermissionBase>();
  /**
   * The first map goes from a dependent id to the related ids that are granted with it. The second
   * goes from a related id to the dependent ids that are revoked with it. Only direct links are
   * stored, and chains are not expanded here.
   */
  private static final HashMap<Integer,HashSet<Integer>> m_mapPermissionsToSetOfPermissionsGrantedAutomatically = new HashMap<Integer,HashSet<Integer>>();
  private static final HashMap<Integer,HashSet<Integer>> m_mapPermissionsToSetOfPermissionsRevokedAutomatically = new HashMap<Integer,HashSet<Integer>>();
  
  
  protected PermissionBase(int iPermissionId, String sPermissionName) {
    this.m_iPermissionId = iPermissionId;
    this.m_sPermissionName = sPermissionName;

    // A repeated id or name silently replaces the earlier entry. If only one of the two repeats,
    // the id map and the name map can end up pointing at different instances.
    m_mapIdToPermission.put(iPermissionId, this);
    m_mapNameToPermission.put(sPermissionName, this);
  } // End Permission constructor.

  
  public String toString() {
    return ("Permission(" + m_iPermissionId + ", " + m_sPermissionName + ")");
  } // End toString.
  
  
  public int getPermissionId() {
    return (m_iPermissionId);
  } // End getPermissionId.

  
  public String getPermissionName() {
    return (m_sPermissionName);
  } // End getPermissionName.
  
  
  public static boolean isValidPermissionId (int iPermissionId) {
    boolean bValidPermissionId = m_mapIdToPermission.containsKey(iPermissionId);
    return (bValidPermissionId);
  } // End isValidPermissionId.
  
  
  public static boolean isValidPermissionName (String sPermissionName) {
    boolean bValidPermissionName = m_mapNameToPermission.containsKey(sPermissionName);
    return (bValidPermissionName);
  } // End isValidPermissionName.
  
  
  /**
   * An unknown id throws IllegalArgumentException and never returns null. Use isValidPermissionId
   * to test an id first.
   */
  public static PermissionBase getPermissionFromId (int iPermissionId) {
    PermissionBase aPermission = m_mapIdToPermission.get(iPermissionId);
    if (aPermission == null) {
      throw new IllegalArgumentException("There is no permission with id " + iPermissionId + ".");
    } // End if (aPermission == null).
    
    return (aPermission);
  } // End getPermissionFromId.

  
  public static PermissionBase getPermissionFromName (String sPermissionName) {
    PermissionBase aPermission = m_mapNameToPermission.get(sPermissionName);
    if (aPermission == null) {
      throw new IllegalArgumentException("There is no permission with name " + sPermissionName + ".");
    } // End if (aPermission == null).
    
    return (aPermission);
  } // End getPermissionFromName.

  
  public static String getPermissionNameFromId (int iPermissionId) {
    return (getPermissionFromId(iPermissionId).getPermissionName());
  } // End getPermissionNameFromId.

  
  public static int getPermissionIdFromName (String sPermissionName) {
    return (getPermissionFromName(sPermissionName).getPermissionId());
  } // End getPermissionIdFromName.

  
  /**
   * The order follows HashMap keys, so it is unspecified and can differ from registration order.
   */
  public static Integer[] getAllPermissionIds() {
    Set<Integer> setAllPermissionIds = m_mapIdToPermission.keySet();
    Integer[] aPermissionIds = setAllPermissionIds.toArray(new Integer[m_mapIdToPermission.size()]);
    return (aPermissionIds);
  } // End getAllPermissionIds.
  

  /**
   * It is possible to associate two permissions, where one of them is "Related to the other".
   * Once this has been done, each time a "dependent" permission is granted to a user/operator, they will always be granted the "related" 
   * permission.  Conversely, each time a "related" permission is revoked, the "dependent" permission associated with it will always be
   * revoked.
   * 
   * @param aDependentPermission   Permission that is dependent to cause "related" permission to also be granted.
   * @param aRelatedPermission     Permission that is automatically granted when dependent permission is granted, and whose revocation automatically revokes the dependent permission.
   */
  public static void setRelatedPermission(PermissionBase aDependentPermission, PermissionBase aRelatedPermission) {
    // Links are stored in both directions. For example, setRelatedPermission(master, entry) gives
    // granted[master]={entry} and revoked[entry]={master}. Repeating the call adds nothing new
    // because the sets drop duplicates. A null argument throws NullPointerException.
    storeRelatedPermissionInHashMap(m_mapPermissionsToSetOfPermissionsGrantedAutomatically, aDependentPermission.getPermissionId(), aRelatedPermission.getPermissionId());
    storeRelatedPermissionInHashMap(m_mapPermissionsToSetOfPermissionsRevokedAutomatically, aRelatedPermission.getPermissionId(), aDependentPermission.getPermissionId());
  } // End setRelatedPermission.
  
  
  private static void storeRelatedPermissionInHashMap(HashMap<Integer,HashSet<Integer>> hashMapToReceiveInfo, int iKeyPermissionId, int iRelatedPermissionId) {
    HashSet<Integer> aRelatedPermissions = hashMapToReceiveInfo.get(iKeyPermissionId);
    if (aRelatedPermissions == null) {
      aRelatedPermissions = new HashSet<Integer>(3);
      hashMapToReceiveInfo.put(iKeyPermissionId, aRelatedPermissions);
    } // End if (aRelatedPermissions == null).
  
    aRelatedPermissions.add(iRelatedPermissionId);
  } // End storeRelatedPermissionInHashMap
  
  
  /**
   * This returns the live static map, not a copy. Any change a caller makes affects every later
   * lookup.
   */
  public static HashMap<Integer, HashSet<Integer>> getMapPermissionToSetOfPermissionsRevokedAutomatically() {
    return m_mapPermissionsToSetOfPermissionsRevokedAutomatically;
  }
  
  public static HashMap<Integer, HashSet<Integer>> getMapOfPermissionToSetOfPermissionsGrantedAutomatically() {
    return m_mapPermissionsToSetOfPermissionsGrantedAutomatically;
  }
  
} // End PermissionBase.
