/*
 * Declares SpinnerAdapter, a class with no members, supertypes or constructor parameters.
 */
package com.velneto.payment.adapters

class SpinnerAdapter
