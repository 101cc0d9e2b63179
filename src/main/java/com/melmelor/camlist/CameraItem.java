package com.melmelor.camlist;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import java.util.Objects;

/**
 * 相机项数据模型
 * 用于在相机列表UI中显示和处理单个相机的所有相关信息
 */
public class CameraItem implements Cloneable {
    /** 相机名称 */
    private String name = "";
    /** 相机标识 */
    private String cameraId = "";
    /** USB设备产品ID,仅USB相机有效 */
    private String productId = "";
    /** 相机缩略图 */
    private Bitmap thumbnail = null;
    /** 相机索引 */
    private int index = -1;
    /** 是否支持STA功能 */
    private boolean supportSta = false;
    /** 是否支持预览功能 */
    private boolean supportPreview = false;
    /** 是否为USB相机 */
    private boolean usbCamera = false;
    /** 相机是否可用 */
    private boolean enabled = true;
    /** USB设备对象,仅USB相机有效 */
    private UsbDevice usbDevice = null;
    /** USB设备会话控制块 */
    private UsbMonitor.UsbControlBlock session = null;
    /** 相机是否忙 */
    private boolean busy = false;
    /** 相机类型 */
    private int camType = 4096;

    /**
     * 拷贝构造函数，用于创建相机项的副本
     * @param item 包含相机项信息的对象
     */
    CameraItem(CameraItem item) {
        // This is a shallow copy. The Bitmap, UsbDevice and session references are shared with the
        // source.
        copyFrom(item);
    }

    /**
     * 根据给定的USBDevice对象初始化CameraItem实例
     *
     * @param usbDevice USB设备对象，包含设备的系统级信息
     * @param sName 摄像头名称字符串，如果为空，则使用产品名称作为摄像头名称
     * @param camType 摄像头类型
     */
    CameraItem(UsbDevice usbDevice, String sName, int camType) {
        // sName must not be null. An empty name falls back to the product name, which UsbDevice
        // may report as null.
        name = sName.isEmpty() ? usbDevice.getProductName() : sName;
        productId = String.valueOf(usbDevice.getProductId());
        // cameraId holds the vendor id as a decimal string, so two USB cameras from one vendor
        // share it. The fragment's cameraMap keeps only the later one.
        cameraId = "" + usbDevice.getVendorId();
        this.usbDevice = usbDevice;
        usbCamera = true;
        this.camType = camType;
    }

    /**
     * 构造一个带相机名称和缩略图的CameraItem实例
     *
     * @param name 相机名称
     * @param thumb 相机缩略图
     */
    CameraItem(String name, Bitmap thumb) {
        this.name = name;
        this.thumbnail = thumb;
        // Here preview support follows the thumbnail, so a null thumbnail gives false. Callers may
        // override it with setSupportPreview.
        if (thumbnail != null)
            supportPreview = true;
    }

    /**
     * 克隆当前的CameraItem对象。
     * 尝试执行Object的默认克隆操作，如果不支持则创建一个新的CameraItem实例并复制属性。
     *
     * @return 返回当前CameraItem对象的一个副本。
     */
    @Override
    public CameraItem clone() {
        CameraItem clone;
        try {
            // The class implements Cloneable, so super.clone succeeds and the catch is not
            // reached. Either path gives a shallow copy.
            clone = (CameraItem) super.clone();
        } catch (CloneNotSupportedException e) {
            clone = new CameraItem(this);
        }
        return clone;
    }

    /**
     * 获取摄像头ID
     *
     * @return 返回摄像头的ID，类型为字符串
     */
    public String getCameraId() {
        return cameraId;
    }

    /**
     * 获取索引值
     *
     * @return 返回索引值，类型为整型
     */
    public int getIndex() {
        return index;
    }

    /**
     * 获取相机名称
     *
     * @return 返回相机名称，类型为字符串
     */
    public String getName() {
        return name;
    }

    /**
     * 获取缩略图
     *
     * @return 返回相机的缩略图，类型为Bitmap
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * 比较当前对象与指定对象是否相等
     *
     * @param obj 需要比较的对象
     * @return 如果两个对象相等返回true，否则返回false
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;

        // A UsbDevice argument is matched against this item's usbDevice only. The fragment relies
        // on this to find the item for a USB permission result.
        if (obj instanceof UsbDevice) {
            return obj.equals(usbDevice);
        }
        if (!(obj instanceof CameraItem))
            return false;

        // productId, thumbnail, supportPreview, enabled and session are left out. index and busy
        // are included, so setters change equality and hash. Do not mutate an item while it is a
        // key in a hash-based collection.
        CameraItem other = (CameraItem) obj;
        // 根据不同的字段进行逐一比较
        return index == other.index
                && Objects.equals(name, other.name)
                && Objects.equals(cameraId, other.cameraId)
                && camType == other.camType
                && busy == other.busy
                && usbCamera == other.usbCamera
                && supportSta == other.supportSta
                && Objects.equals(usbDevice, other.usbDevice);
    }

    /**
     * 获取由名称、产品ID和相机ID组成的相机键
     *
     * @return 格式为 "Cam_名称_产品ID_相机ID" 的字符串
     */
    public String getCameraKey() {
        // For example, name "Cam1", productId "" and cameraId "42" give "Cam_Cam1__42". productId
        // stays empty for items not built from a UsbDevice.
        return "Cam_" + name + "_" + productId + "_" + cameraId;
    }

    /**
     * 返回摄像机类型。
     *
     * @return 返回摄像机类型。
     */
    public int getCamType() {
        return camType;
    }

    public boolean isOther() {
        return camType == 8193;
    }

    /**
     * 获取相机会话对象
     *
     * @return 返回 UsbControlBlock 类型的会话对象
     */
    public UsbMonitor.UsbControlBlock getSession() {
        return session;
    }

    /**
     * 计算该对象的哈希码。
     *
     * @return 返回该对象的哈希码。
     */
    @Override
    public int hashCode() {
        // 使用与 equals 相同的字段计算哈希码
        return Objects.hash(name, cameraId, index, camType, usbDevice, busy, usbCamera, supportSta);
    }

    /**
     * 获取 UsbDevice 对象
     *
     * @return UsbDevice 对象
     */
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * 判断相机是否忙
     *
     * @return true if the camera is busy, false otherwise
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * 检查相机是否可用（启用）
     *
     * @return 如果启用返回true，否则返回false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 检查预览功能是否可用
     *
     * @return 如果预览功能可用返回true，否则返回false
     */
    public boolean isSupportPreview() {
        return supportPreview;
    }

    /**
     * 检查是否支持STA的方法
     *
     * @return 如果支持STA返回true，否则返回false
     */
    public boolean isSupportSta() {
        return supportSta;
    }

    /**
     * 检查当前对象是否有使用USB连接
     *
     * @return true 如果使用USB连接，否则返回false
     */
    public boolean isUsbCamera() {
        return usbCamera;
    }

    /**
     * 将指定对象的属性复制到当前对象中
     * 主要用于对象间的信息迁移或更新
     *
     * @param item 要复制属性的对象，该对象的属性值将被赋值给当前对象
     */
    public void copyFrom(CameraItem item) {
        // item must not be null. Every field is copied by assignment, so objects are shared rather
        // than duplicated. A new field must be added here too.
        name = item.name;
        cameraId = item.cameraId;
        productId = item.productId;
        thumbnail = item.thumbnail;
        index = item.index;
        supportSta = item.supportSta;
        supportPreview = item.supportPreview;
        usbCamera = item.usbCamera;
        enabled = item.enabled;
        usbDevice = item.usbDevice;
        session = item.session;
        busy = item.busy;
        camType = item.camType;
    }

    /**
     * 设置相机是否忙
     *
     * @param busy 是否忙
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * 设置相机是否可用
     *
     * @param enabled 启用状态
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 设置相机ID
     *
     * @param camID 相机ID
     */
    public void setCameraId(String camID) {
        this.cameraId = camID;
    }

    /**
     * 设置缩略图
     *
     * @param thumb 缩略图
     */
    public void setThumbnail(Bitmap thumb) {
        this.thumbnail = thumb;
    }

    /**
     * 设置索引值
     *
     * @param index 索引值
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * 设置名称
     *
     * @param name 名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置是否支持预览功能
     *
     * @param support 是否支持预览功能
     */
    public void setSupportPreview(boolean support) {
        supportPreview = support;
    }

    /**
     * 设置是否支持STA
     *
     * @param support 是否支持STA
     */
    public void setSupportSta(boolean support) {
        supportSta = support;
    }

    /**
     * 设置相机会话
     *
     * @param session 相机会话
     */
    public void setSession(UsbMonitor.UsbControlBlock session) {
        this.session = session;
    }
}
