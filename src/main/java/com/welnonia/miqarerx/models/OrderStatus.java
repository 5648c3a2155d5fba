package com.welnonia.miqarerx.models;

/*
TODO: Получить список и описание статусов и выбрать из них правильные.
 */
public enum OrderStatus {
    /**
     * Базовый
     */
    draft("Draft"),

    /**
     * Отправлено необработанное, фармацию (ARI и др.)
     * Ждем подтверждения от фармации.
     */
    sent_to_pharmacy("Sent to Pharmacy"),

    /**
     * Обрабатываается фармацией, то есть, она признала и приняла заказ
     * к себе, но может вернуть в доктору для уточнения.
     */
    processing("Processing"),

    /**
     * Отклонено Офисом
     */
    canceled_by_pharmacy("Canceled by Pharmacy"),

    /**
     * Принято Офисом НО неизвестно они привезут себе заказ или отдадут доставке. Пока что ожидание.
     */
    waiting_for_delivery("Open"),

    /**
     * Принято аптекой, установлено время, когда нужно.
     */
    delayed("Delayed"),

    /**
     * Доставку назначили на нашу аптеку, поэтому она забрала заказ и работает над доставкой без оповещения.
     */
    waiting_for_pickup("Waiting for Pickup"),

    /**
     * user sign the order and in condition 'wf.pickup' - so that we are waiting
     * pharmacy now. Seems like it's same as wf.pickup.
     */
    in_delivery("Accepted"),

    /**
     * Заказ доставлен.
     */
    delivered("Completed"),

    /**
     * Заказ выполен.
     */
    done("Done");


    /**
     * Display text shown to users. It often differs from the constant name: waiting_for_delivery
     * shows "Open", in_delivery shows "Accepted" and delivered shows "Completed". Code that
     * matches a status must use name(), not label.
     */
    public final String label;

    OrderStatus(String label) {
        this.label = label;
    }
}
