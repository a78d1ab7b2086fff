package de.dalrerex.sdk.ui

import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

/**
 * Use this class to change the text and icon of the buttons inside our UI.
 * Icons have to be integer values representing native android resources.
 *
 * The page edit buttons can be configured
 * with the {@link ButtonConfiguration#buttonEditRotate}, {@link ButtonConfiguration#buttonEditCrop},
 * {@link ButtonConfiguration#buttonEditFilter}, {@link ButtonConfiguration#buttonEditArrange},
 * {@link ButtonConfiguration#buttonEditRetake}, {@link ButtonConfiguration#buttonEditDelete},
 * {@link ButtonConfiguration#buttonEditFinish} buttons.

 * */
class ButtonConfiguration: Serializable {
    /**
     * Each button starts with a null title and icon; the init block below sets the defaults.
     */
    var buttonEditRotate =  DalrerexButton()
    var buttonEditCrop =  DalrerexButton()
    var buttonEditFilter =  DalrerexButton()
    var buttonEditArrange =  DalrerexButton()
    var buttonEditRetake =  DalrerexButton()
    var buttonEditDelete =  DalrerexButton()
    var buttonEditFinish =  DalrerexButton()

    /**
     * Default title of the "done" button of the page edit screen.
     */
    internal var buttonEditFinishDefaultText = DalrerexSDK.context.getString(R.string.done)

    var buttonCropExpand =  DalrerexButton()
    var buttonCropSnap =  DalrerexButton()
    var buttonCropFinish =  DalrerexButton()

    var buttonScanAutoCaptureOn =  DalrerexButton()
    var buttonScanAutoCaptureOff =  DalrerexButton()

    var buttonScanTorch =  DalrerexButton()
    var buttonScanCapture =  DalrerexButton()
    var buttonScanFinish =  DalrerexButton()

    var buttonConfirmationFinish =  DalrerexButton()

    /**
     * Titles are looked up from DalrerexSDK.context when the object is built, so the context must
     * already be set, and a later locale change does not update an existing instance.
     */
    init {
        buttonEditRotate.title= DalrerexSDK.context.getString(R.string.rotate)
        buttonEditRotate.icon= R.drawable.ic_baseline_rotate_right_24
        buttonEditCrop.title= DalrerexSDK.context.getString(R.string.crop)
        buttonEditCrop.icon= R.drawable.ic_baseline_crop_24
        buttonEditFilter.title= DalrerexSDK.context.getString(R.string.filter)
        buttonEditFilter.icon= R.drawable.ic_baseline_tune_24
        buttonEditArrange.title= DalrerexSDK.context.getString(R.string.arrange)
        buttonEditArrange.icon= R.drawable.ic_baseline_order_pages_24
        buttonEditRetake.title= DalrerexSDK.context.getString(R.string.retake)
        buttonEditRetake.icon= R.drawable.baseline_redo_24
        // Delete is the only edit button given no default icon here, so its icon stays null.
        buttonEditDelete.title= DalrerexSDK.context.getString(R.string.delete)
        // This reads buttonEditFinishDefaultText, which must stay declared above this block.
        // Kotlin runs initializers in source order, so moving it below would read it before it is
        // set.
        buttonEditFinish.title= buttonEditFinishDefaultText

        // The crop buttons get icons only, and their titles stay null.
        buttonCropExpand.icon= R.drawable.ic_baseline_zoom_out_map_24
        buttonCropSnap.icon= R.drawable.ic_baseline_crop_free_24
        buttonCropFinish.icon= R.drawable.ic_baseline_done_24

        // The capture mode buttons get titles only, and their icons stay null.
        buttonScanAutoCaptureOn.title= DalrerexSDK.context.getString(R.string.menu_item_capture_auto)
        buttonScanAutoCaptureOff.title= DalrerexSDK.context.getString(R.string.menu_item_capture_manual)

        buttonScanTorch.title= DalrerexSDK.context.getString(R.string.light)
        buttonScanTorch.icon= R.drawable.ic_baseline_torch_24
        buttonScanCapture.icon= R.drawable.ic_baseline_photo_camera_24
        buttonScanFinish.title= DalrerexSDK.context.getString(R.string.done)

        buttonConfirmationFinish.title= DalrerexSDK.context.getString(R.string.done)
    }

}
