/*
 * Declares an empty final class with no fields or methods.
 */
package com.zennedor.earcamera.UI.Activity;

public final class SetActivity$$ExternalSyntheticBackport0 {
}
