/*
 * Holds an apply call's result; message and state come from AbstractResult.
 */
package cn.org.bjca.idm.rest.client;

public class ApplyResult extends AbstractResult {
}
