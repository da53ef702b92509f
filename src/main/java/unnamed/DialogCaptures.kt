/*
 * Five holders, each keeping a final reference to one dialog or activity as its owner; they have
 * no behaviour of their own, so whatever uses them reaches the screen only through that owner.
 */
package unnamed

import cz.raldaria.eventmobile.activity.BaseActivity
import cz.raldaria.eventmobile.view.dialog.ActivationDialog
import cz.raldaria.eventmobile.view.dialog.AfterRegistrationDialog
import cz.raldaria.eventmobile.view.dialog.FirstUseDialog
import cz.raldaria.eventmobile.view.dialog.PurchaseDialog

// The dialogs that the button listeners of this package act on.

class ActivationDialogLambda(val owner: ActivationDialog)

class AfterRegistrationDialogLambda(val owner: AfterRegistrationDialog)

class FirstUseDialogLambda(val owner: FirstUseDialog)

class PurchaseDialogLambda(val owner: PurchaseDialog)

class OpenTermsDialogLambda(val owner: BaseActivity)
